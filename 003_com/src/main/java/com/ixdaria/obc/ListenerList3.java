/*
 * Keeps listeners in insertion order and notifies each one in turn, casting it to
 * OptionSelectionListener: fireAdded calls onOptionSelected and fireUpdated calls
 * onOptionDeselected.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

/**
 * A event source implementation.
 * 
 */
public class ListenerList3 implements EventSource 
{
	private LinkedList listeners = new LinkedList(); 

	public final void fireAdded(NamedValue value)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((OptionSelectionListener)listeners.get(i)).onOptionSelected(value);
		}
	}

	public final void fireUpdated(NamedValue value)
	{   
		for (int i = 0; i < listeners.size(); i++)
		{
			((OptionSelectionListener)listeners.get(i)).onOptionDeselected(value);
		}
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice, and a listener
	 * that is not an OptionSelectionListener makes the fire methods throw ClassCastException.
	 */
	public final void addListener(EventListener listener) 
	{
		listeners.add(listener);
	}

	public final void removeListener(EventListener listener) 
	{
		// A null listener is ignored on removal, and remove drops only the first matching entry.
		if (listener != null) 
		{
			listeners.remove(listener);
		}
	}
}
