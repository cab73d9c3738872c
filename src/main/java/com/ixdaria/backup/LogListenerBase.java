package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.vmbackup.ProcessEventAdapter;
import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Base of the listeners that take the output of a command run through a ProcessMonitor: each
 * line of standard output comes as logInfo, each line of standard error as logError; a subclass
 * overrides the ones it uses.
 */
public class LogListenerBase extends ProcessEventAdapter
{
	public void onInfo(ListenerEvent evt)
	{
		logInfo(new ValueEvent(evt.getSource(), evt.getData()));
	}

	public void onError(ListenerEvent evt)
	{
		logError(new ValueEvent(evt.getSource(), evt.getData()));
	}

	public void logInfo(ValueEvent e)
	{
	}

	public void logError(ValueEvent e)
	{
	}

	public void logDebug(ValueEvent e)
	{
	}

	public void logSkipped(ValueEvent e)
	{
	}
}
