package com.ixdaria.obc;

import java.util.LinkedList;

/**
 * An EventPipe that holds at most a given number of objects: put waits while it is full, take
 * waits while it is empty.
 */
public class BoundedTaskQueue implements EventPipe
{
	private final LinkedList items = new LinkedList();
	private final int capacity;
	/** Once set, put drops its object and take no longer waits. */
	protected boolean stopped = false;

	public BoundedTaskQueue(int capacity)
	{
		this.capacity = capacity;
	}

	public synchronized void put(Object fields) throws InterruptedException
	{
		while (items.size() >= capacity && !stopped)
			wait();
		if (stopped)
			return;
		items.addLast(fields);
		notifyAll();
	}

	public synchronized Object take()
	{
		while (items.isEmpty() && !stopped)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		if (items.isEmpty())
			return null;
		Object head = items.removeFirst();
		notifyAll();
		return head;
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized void clear()
	{
		items.clear();
		notifyAll();
	}
}
