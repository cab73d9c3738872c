/*
 * Registers one ChangeListener on an EventDispatcher, fires add, update and remove for the same
 * item, and compares the recorded strings as a single list.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventDispatcherTest
{
	/** Each fire method tells every change listener, in order, with the item as the event's value. */
	@Test
	void listenersToldOfEachChange()
	{
		final List seen = new ArrayList();
		final EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.addListener(new ChangeListener()
		{
			// Appending the source check turns 'added a' into 'added atrue' when the event's
			// source is the dispatcher itself.
			public void itemAdded(ValueEvent e) { seen.add("added " + e.getValue() + (e.getSource() == dispatcher)); }
			public void itemRemoved(ValueEvent e) { seen.add("removed " + e.getValue()); }
			public void itemUpdated(ValueEvent e) { seen.add("updated " + e.getValue()); }
		});
		dispatcher.fireAdded("a");
		dispatcher.fireUpdated("a");
		dispatcher.fireRemoved("a");
		assertEquals("[added atrue, updated a, removed a]", seen.toString());
	}
}
