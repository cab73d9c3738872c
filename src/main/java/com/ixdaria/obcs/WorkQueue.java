package com.ixdaria.obcs;

/**
 * A queue of work items handed from one thread to another.
 */
public interface WorkQueue
{
	public boolean isEmpty();

	public void put(Object o) throws InterruptedException;

	/** Waits while the queue is empty. */
	public Object take() throws InterruptedException;
}
