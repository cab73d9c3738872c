/*
 * Keeps text listeners and passes a changed text to each of them in the order they were added.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.ChangeNotifier;

import java.util.EventListener;
import java.util.LinkedList;

public class ExplorerTextListenerList implements ChangeNotifier
{
	private LinkedList listeners = new LinkedList();

	public void fireTextChanged(String text)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((ExplorerTextListener)listeners.get(i)).onTextChanged(text);
		}
	}

	/**
	 * Each entry must be an ExplorerTextListener, since fireTextChanged casts every element to
	 * that type.
	 */
	public void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
