package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Base of listeners to a launched process; a subclass takes only the events it overrides. The
 * event's text is the output line (onInfo, onError) or the exit message (onFinish).
 */
public class ProcessEventAdapter
{
	public void onInfo(ListenerEvent evt)
	{
	}

	public void onError(ListenerEvent evt)
	{
	}

	public void onFinish(ListenerEvent evt)
	{
	}
}
