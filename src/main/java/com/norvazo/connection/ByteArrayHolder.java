/*
 * Wraps one byte array so sendBytes can queue it as a Message payload.
 */
package com.norvazo.connection;

public final class ByteArrayHolder {

	private byte[] data = null;

	/**
	 * Constructor
	 * 
	 */
	public ByteArrayHolder(byte[] value) {
		this.data = value;
	}

	/**
	 * getData
	 * 
	 * @return value
	 */
	public final byte[] getData() {
		return data;
	}
}
