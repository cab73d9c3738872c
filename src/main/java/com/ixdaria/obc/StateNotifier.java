package com.ixdaria.obc;

import java.util.ArrayList;

/**
 * Tells the TaskListeners of a panel that its content changed (onStarted) and whether it is now
 * valid (onFinished).
 */
public class StateNotifier
{
	private final ArrayList listeners = new ArrayList();

	public final synchronized void addListener(TaskListener listener)
	{
		listeners.add(listener);
	}

	public final void fireChanged()
	{
		Object[] copy;
		synchronized (this)
		{
			copy = listeners.toArray();
		}
		for (int i = 0; i < copy.length; i++)
			((TaskListener) copy[i]).onStarted();
	}

	public final void fireStateChanged(boolean valid)
	{
		Object[] copy;
		synchronized (this)
		{
			copy = listeners.toArray();
		}
		for (int i = 0; i < copy.length; i++)
			((TaskListener) copy[i]).onFinished(valid);
	}
}
