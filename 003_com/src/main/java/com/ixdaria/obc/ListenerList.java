/*
 * Stores listeners in registration order; fireStateChanged passes the selection flag to each
 * listener's onToggle in that order.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class ListenerList implements EventSource
{
	private LinkedList listeners = new LinkedList();

	public ListenerList()
	{
	}

	public final
	void fireStateChanged(boolean isSelected)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			// Every added listener must be a SelectionListener3, or this cast throws
			// ClassCastException.
			SelectionListener3 l = (SelectionListener3)listeners.get(i);
			l.onToggle(isSelected);
		}
	}

	public final
	void addListener(EventListener el)
	{
		listeners.add(el);
	}
}
