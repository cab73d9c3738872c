/*
 * An unbounded first-in first-out queue: put appends at the tail, take removes the head, and every
 * method locks on the instance.
 */
package com.ixdaria.obc;

import java.util.LinkedList;

/**
 * A MessageQueue with no size limit.
 */
public class LinkedMessageQueue implements MessageQueue
{
	private final LinkedList messages = new LinkedList();

	public synchronized void put(Object message) throws InterruptedException
	{
		messages.addLast(message);
	}

	public synchronized Object take()
	{
		// Returns null rather than waiting when empty, so a reader must poll.
		return messages.isEmpty() ? null : messages.removeFirst();
	}

	public synchronized void clear()
	{
		messages.clear();
	}
}
