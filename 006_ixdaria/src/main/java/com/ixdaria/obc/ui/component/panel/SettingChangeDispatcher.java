/*
 * Calls onChanged on each registered listener in registration order; a listener added twice is
 * notified twice.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.backup.ChangeNotifier;

import java.util.EventListener;
import java.util.LinkedList;

public class SettingChangeDispatcher implements ChangeNotifier
{
	private LinkedList listeners = new LinkedList();

	public void fireChanged()
	{
		for (int i = 0; i < listeners.size(); i++)
			((ChangeListener)listeners.get(i)).onChanged();
	}

	public void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
