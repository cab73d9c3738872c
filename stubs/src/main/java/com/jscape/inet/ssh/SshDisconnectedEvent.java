package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * Stand-in for the disconnected event of the commercial SSH/SCP library the code was written against;
 * its source is the {@link Ssh} that fired it.
 */
public class SshDisconnectedEvent extends EventObject
{
	public SshDisconnectedEvent(Ssh source)
	{
		super(source);
	}
}
