package com.norvazo.connection;

import java.util.Vector;

/**
 * queue 'implementation'. uses vectors as buffers.
 *
 */
public final class MessageQueue {

	/**
	 * Buffer.
	 */
	private Vector	items = null;

	/**
	 * Size of buffer.
	 */
	private int		size = 0;

	/**
	 * Constructor.
	 */
	public MessageQueue()
	{
		this.items = new Vector(0);
		this.size = 0;
	}

	/**
	 * Adds an item to the queue.
	 * 
	 * @param obj
	 * 				item to add
	 */
	public final synchronized void push( Message obj ) {

		this.items.addElement(obj);
		this.size ++;

		// Wakes one thread waiting in take(). A null item is queued like any other and marks
		// shutdown.
		notify();
	}

	/**
	 * Removes head of queue.
	 */
	private synchronized void removeHead() {

		if (this.size <= 0) {
			return;
		}

		this.items.removeElementAt(0);
		// Capacity shrinks after every removal.
		this.items.trimToSize();
		this.size--;
	}

	/**
	 * Takes an item from fifo buffer, waiting until one is available.
	 * 
	 * @return item
	 */
	public final synchronized Message take() {

		// Rechecks after each wakeup. Interrupts are swallowed, so take() returns only with an
		// item, which may be null.
		while (this.size == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		Message item = (Message) this.items.firstElement();
		removeHead();

		return item;
	}
}
