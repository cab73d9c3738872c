/*
 * LIFO stack over a LinkedList with the top at the tail; each method synchronizes on the instance,
 * so calls from several threads run one at a time.
 */
package com.ixdaria.backup;

import java.util.LinkedList;

public class LinkedStack implements Stack2
{
	private LinkedList items;
	
	public LinkedStack()
	{
		this.items = new LinkedList();
	}
	
	public synchronized void push(Object o)
	{
		items.addLast(o);
	}
	
	public synchronized Object pop()
	{
		// An empty stack gives null, so a pushed null cannot be told apart from an empty stack.
		if (items.isEmpty())
		{
			return null;
		}
		
		return items.removeLast();
	}
	
	public synchronized Object peek()
	{
		if (items.isEmpty())
		{
			return null;
		}
		
		return items.getLast();
	}

	public synchronized int size()
	{
		return items.size();
	}
	
	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}
}
