package com.ixdaria.net;

/**
 * Signifies that the agent's IPC service could not be set up.
 * Unchecked: AutoUpdateAgentServer.run catches it from startService, which declares none.
 */
public class ServiceInitException extends RuntimeException
{
	public ServiceInitException(String msg)
	{
		super(msg);
	}
}
