package com.ixdaria.net;

/**
 * Signifies that the agent's IPC service did not answer a poll.
 */
public class ServerDownException extends RuntimeException
{
	public ServerDownException(String msg)
	{
		super(msg);
	}
}
