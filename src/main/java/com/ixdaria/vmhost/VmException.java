package com.ixdaria.vmhost;

/**
 * Thrown when a VM host or guest VM operation fails.
 */
public class VmException extends Exception
{
	public VmException(String message)
	{
		super(message);
	}

	public VmException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
