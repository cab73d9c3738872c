package com.jscape.inet.ssh;

/**
 * Stand-in for the SSH exception of the commercial SSH/SCP library the code was written against:
 * thrown by {@link Ssh} when connecting to, writing to or reading from the remote shell fails.
 */
public class SshException extends RuntimeException
{
	public SshException(String message)
	{
		super(message);
	}
}
