package com.ixdaria.net;

/**
 * Signifies that the IPC service is already registered.
 * Unchecked: AutoUpdateAgentServer.run catches it from startService, which declares none.
 */
public class ServiceInUseException extends RuntimeException
{
	public ServiceInUseException(String msg)
	{
		super(msg);
	}
}
