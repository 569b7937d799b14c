package com.norvazo.error;

/**
 * Every public constructor ends in the private four-argument one, which sets the message, code and
 * sub code.
 */
public final class PrinterException extends RuntimeException {

	private int code = 0;
	private int subCode = 0;

	/**
	 * Constructor
	 * 
	 * @param code
	 *            Printer exception code.
	 */
	public PrinterException( int code ) {
		// The message is the code in decimal, so code 5 gives "5"; the sub code stays 0.
		this(code, 0, String.valueOf(code), (byte) 0);
	}
	
	/**
	 * Constructor with the fixed code 114.
	 * 
	 * @param subCode
	 *            Printer sub code.
	 */
	public PrinterException( int subCode , byte marker ) {
		// The code is always 114 and the message joins it with the sub code, so sub code 3 gives
		// "114, 3".
		this(114, subCode, "114, " + subCode, (byte) 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            Printer exception code.
	 */
	public PrinterException( int code, String strmsg ) {
		this(code, 0, strmsg, (byte) 0);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 *            Printer exception code.
	 */
	public PrinterException( int code, int subCode, String strmsg ) {
		this(code, subCode, strmsg, (byte) 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            Printer exception code
	 * @param strmsg
	 *            exception message
	 */
	private PrinterException( int code, int subCode, String strmsg, byte marker ) {
		super(strmsg);
		this.code = code;
		this.subCode = subCode;
	}

	/**
	 * Return Printer exception code.
	 * 
	 * @return Printer exception code
	 */
	public final int getCategory() {
		return code;
	}

	/**
	 * Return Printer sub code.
	 * 
	 * @return Printer sub code
	 */
	public final int getDetail() {
		return subCode;
	}
}
