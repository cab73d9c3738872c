package com.ixdaria.net;

/**
 * Signifies that the IPC service failed to register on the channel.
 * Unchecked: AutoUpdateAgentServer.run catches it from startService, which declares none.
 */
public class ServiceStartupException extends RuntimeException
{
	public ServiceStartupException(String msg)
	{
		super(msg);
	}
}
