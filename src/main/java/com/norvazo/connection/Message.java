/*
 * Wraps one queued item; sendBytes stores a ByteArrayHolder in payload.
 */
package com.norvazo.connection;

public final class Message {
	
	public Object payload = null;
	
	/**
	 * Constructor
	 *
	 */
	public Message(Object data)
	{
		this.payload = data;
	}
}
