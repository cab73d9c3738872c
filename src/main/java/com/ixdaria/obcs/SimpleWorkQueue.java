/*
 * Passes objects between threads in arrival order; each method holds the queue's own lock, put
 * wakes every waiter and take blocks while empty.
 */
package com.ixdaria.obcs;

import java.util.LinkedList;

/**
 * An unbounded first-in first-out WorkQueue.
 */
public class SimpleWorkQueue implements WorkQueue
{
	private LinkedList items = new LinkedList();

	public synchronized boolean isEmpty()
	{ return items.isEmpty(); }

	public synchronized void put(Object o) throws InterruptedException
	{
		items.addLast(o);
		notifyAll();
	}

	public synchronized Object take() throws InterruptedException
	{
		// A loop, not an if: a woken taker rechecks, since another taker may have emptied the list
		// first.
		while (items.isEmpty())
		{ wait(); }

		return items.removeFirst();
	}
}
