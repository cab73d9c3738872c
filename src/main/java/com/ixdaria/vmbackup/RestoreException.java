package com.ixdaria.vmbackup;

/**
 * Thrown when a restore fails or is stopped by the user.
 */
public class RestoreException extends Exception
{
	public RestoreException(String message)
	{
		super(message);
	}
}
