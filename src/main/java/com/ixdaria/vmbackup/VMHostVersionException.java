package com.ixdaria.vmbackup;

/**
 * Thrown when the VM host's version refuses the call.
 */
public class VMHostVersionException extends ConfigException
{
	public VMHostVersionException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
