/*
 * Thread-safe last-in, first-out stack over a LinkedList: setItem pushes onto the tail, getItem
 * pops it and getKey peeks at it, both returning null when empty. Every method locks the instance.
 */
package com.ixdaria.obc;

import java.util.LinkedList;

public class ObjectStack implements ValueHolder
{
	private LinkedList items;

	public ObjectStack()
	{
		this.items = new LinkedList();
	}

	public final synchronized void setItem(Object obj)
	{
		this.items.addLast(obj);
	}

	public final synchronized Object getItem()
	{
		if (this.items.isEmpty())
		{
			// A stored null cannot be told apart from an empty stack here; isEmpty can.
			return null;
		}
		else
		{
			return this.items.removeLast();
		}
	}

	public final synchronized Object getKey()
	{
		if (this.items.isEmpty())
		{
			return null;
		}
		else
		{
			return this.items.getLast();
		}
	}

	public final synchronized int getCount()
	{
		return this.items.size();
	}

	public final synchronized boolean isEmpty()
	{
		return this.items.isEmpty();
	}
}
