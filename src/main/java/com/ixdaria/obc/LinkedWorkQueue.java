/*
 * A bounded queue that turns BoundedTaskQueue's blocking put into add, lets a caller wait in sync
 * until the queue drains or stops, and clears pending items on stop.
 */
package com.ixdaria.obc;

/**
 * A WorkQueue holding at most a given number of objects.
 */
public class LinkedWorkQueue extends BoundedTaskQueue implements WorkQueue
{
	public LinkedWorkQueue(int capacity)
	{
		super(capacity);
	}

	public void add(Object item)
	{
		try
		{
			put(item);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so the caller's thread still sees it.
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void sync()
	{
		while (!isEmpty() && !stopped)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void stop()
	{
		stopped = true;
		clear();
	}

	public synchronized Object dequeue()
	{
		// Emptiness is checked first, so an empty queue gives null.
		return isEmpty() ? null : take();
	}
}
