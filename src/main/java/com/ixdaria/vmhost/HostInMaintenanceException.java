package com.ixdaria.vmhost;

/**
 * Thrown when the VM host runs in maintenance mode.
 */
public class HostInMaintenanceException extends VmException
{
	public HostInMaintenanceException(String message)
	{
		super(message);
	}
}
