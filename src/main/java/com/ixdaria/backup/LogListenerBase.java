package com.ixdaria.backup;

import com.ixdaria.afc.event.EventInfo;
import com.ixdaria.vmbackup.ProcessEventAdapter;

/**
 * Base of the listeners that take the output of a command run through a ProcessOutputListener: each
 * line of standard output comes as logInfo, each line of standard error as logError; a subclass
 * overrides the ones it uses.
 */
public class LogListenerBase extends ProcessEventAdapter
{
	public void onInfo(EventInfo evt)
	{
		logInfo(new ValueEvent(evt.getSource(), evt.getData()));
	}

	public void onError(EventInfo evt)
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
