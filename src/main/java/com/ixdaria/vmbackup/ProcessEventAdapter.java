package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.EventInfo;

/**
 * Base of listeners to a launched process; a subclass takes only the events it overrides. The
 * event's text is the output line (onInfo, onError) or the exit message (onFinish).
 */
public class ProcessEventAdapter
{
	public void onInfo(EventInfo evt)
	{
	}

	public void onError(EventInfo evt)
	{
	}

	public void onFinish(EventInfo evt)
	{
	}
}
