package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * Stand-in for the data event of the commercial SSH/SCP library the code was written against: a
 * piece of text the remote shell printed.
 */
public class SshDataReceivedEvent extends EventObject
{
	private final String data;

	public SshDataReceivedEvent(Ssh source, String data)
	{
		super(source);
		this.data = data;
	}

	public String getData()
	{
		return data;
	}
}
