package com.ixdaria.obc.ui;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.EventAdapter;

/**
 * Prints what a restore or decrypt job started from the command line reports: its start, its
 * warnings and errors and its end message, one line each on standard output.
 */
public class ConsoleRestoreListener extends EventAdapter
{
	public void onStarted(ListenerEvent event)
	{
		print(event);
	}

	public void onWarning(ListenerEvent event)
	{
		print(event);
	}

	public void onError(ListenerEvent event)
	{
		print(event);
	}

	public void onStopped(ListenerEvent event)
	{
		print(event);
	}

	private void print(ListenerEvent event)
	{
		if (event.getData() != null)
			System.out.println(event.getData());
	}
}
