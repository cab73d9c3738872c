package com.jscape.inet.scp.events;

import com.jscape.inet.scp.Scp;

import java.util.EventObject;

/**
 * Stand-in for the file uploaded event of the commercial SSH/SCP library the code was written
 * against; its source is the {@link Scp} that fired it.
 */
public class ScpFileUploadedEvent extends EventObject
{
	public ScpFileUploadedEvent(Scp source)
	{
		super(source);
	}
}
