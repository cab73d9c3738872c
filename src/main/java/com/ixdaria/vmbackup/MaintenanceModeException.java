package com.ixdaria.vmbackup;

/**
 * Thrown when the VM host runs in maintenance mode.
 */
public class MaintenanceModeException extends ConfigException
{
	public MaintenanceModeException(String message)
	{
		super(message);
	}
}
