package com.norvazo.connection;

/**
 * Get Reference counter object
 * 
 */
public final class ReferenceCounter {

	// variable for counter
	private int count;

	/**
	 * Reference counter constructor
	 */
	public ReferenceCounter() {
		this.count = 0;
	}

	/**
	 * Method to get value of counter
	 * 
	 * @return count
	 */
	public synchronized final int getCount() {
		return this.count;
	}

	/**
	 * Method to increment value of counter
	 */
	public synchronized final void increment() {
		this.count++;
	}

	/**
	 * Method to decrement value of counter
	 */
	public synchronized final void decrement() {
		// There is no lower bound. Callers check getCount() first, as DeviceConnection.close does
		// while holding this counter's lock.
		this.count--;
	}
}
