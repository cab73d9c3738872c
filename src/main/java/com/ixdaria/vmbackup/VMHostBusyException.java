package com.ixdaria.vmbackup;

/**
 * Thrown when the VM host has another task in progress.
 */
public class VMHostBusyException extends ConfigException
{
	public VMHostBusyException(String message)
	{
		super(message);
	}
}
