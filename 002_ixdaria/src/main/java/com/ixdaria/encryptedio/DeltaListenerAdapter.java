/*
 * Gives every DeltaListener callback an empty body, so subclasses such as InterruptListener
 * override only the events they need.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

public abstract class DeltaListenerAdapter implements DeltaListener
{
	public void onError(ListenerEvent e)
	{
	}

	public void onFinish(ListenerEvent e)
	{
	}

	public void onStart(ListenerEvent e)
	{
	}

	public void onProgress(ListenerEvent e)
	{
	}

	public void onInterrupt(ListenerEvent e)
	{
	}

	public void onWarning(ListenerEvent e)
	{
	}

	public void onDone(ListenerEvent e)
	{
	}
}
