package com.norvazo.connection;

/**
 * Implements the exception thrown by device operations.
 * 
 */
public final class DeviceException extends Exception {

	private int code = 0;

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            JavaPOS exception code.
	 */
	public DeviceException(int code) {
		// The message is "JPOS Exception=" plus the code, so 1002 gives "JPOS Exception=1002".
		this(code, "JPOS Exception=" + Integer.toString(code));
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            JavaPOS exception code.
	 */
	public DeviceException(String code) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, so no
		// DeviceException is built.
		this(Integer.parseInt(code), "JPOS Exception=" + code);
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            JavaPOS exception code.
	 * @param strmsg
	 *            Exception message
	 */
	private DeviceException(int code, String strmsg) {
		super(strmsg);
		this.code = code;
	}

	/**
	 * Returns JavaPOS exception code
	 * 
	 * @return JavaPOS exception code
	 */
	public final int getCode() {
		return code;
	}
}
