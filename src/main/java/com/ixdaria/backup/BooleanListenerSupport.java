package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * The BooleanListeners of a panel, told each new value of its on/off state in the order they
 * were added.
 */
public class BooleanListenerSupport
{
	private final ArrayList listeners = new ArrayList();

	public final synchronized void addListener(BooleanListener listener)
	{
		listeners.add(listener);
	}

	public final void fireStateChanged(boolean newValue)
	{
		Object[] copy;
		synchronized (this)
		{
			copy = listeners.toArray();
		}
		for (int i = 0; i < copy.length; i++)
			((BooleanListener) copy[i]).onChanged(newValue);
	}
}
