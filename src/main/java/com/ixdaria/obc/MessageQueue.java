package com.ixdaria.obc;

/**
 * A first-in first-out queue of messages passed from the posting threads to a writer thread.
 */
public interface MessageQueue
{
	public void put(Object message) throws InterruptedException;

	/**
	 * The oldest message, removed from the queue, or null when it is empty.
	 */
	public Object take();

	public void clear();
}
