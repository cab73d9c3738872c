package com.ixdaria.vmbackup;

/**
 * Thrown when VM host configuration cannot be read, written or applied.
 */
public class ConfigException extends Exception
{
	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
