package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * Stand-in for the connected event of the commercial SSH/SCP library the code was written against;
 * its source is the {@link Ssh} that fired it.
 */
public class SshConnectedEvent extends EventObject
{
	public SshConnectedEvent(Ssh source)
	{
		super(source);
	}
}
