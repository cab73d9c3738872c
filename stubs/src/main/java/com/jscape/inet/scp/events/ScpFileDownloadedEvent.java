package com.jscape.inet.scp.events;

import com.jscape.inet.scp.Scp;

import java.util.EventObject;

/**
 * Stand-in for the file downloaded event of the commercial SSH/SCP library the code was written
 * against; its source is the {@link Scp} that fired it.
 */
public class ScpFileDownloadedEvent extends EventObject
{
	public ScpFileDownloadedEvent(Scp source)
	{
		super(source);
	}
}
