package com.ixdaria.backup;

/**
 * Thrown when the virtual machine host server can't be reached, refuses the login or fails an operation.
 */
public class HostServerException extends Exception
{
	public HostServerException(String message)
	{
		super(message);
	}

	public HostServerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
