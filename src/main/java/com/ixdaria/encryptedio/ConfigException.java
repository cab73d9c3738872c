/*
 * Unchecked exception with a message and, optionally, the throwable that caused it.
 */
package com.ixdaria.encryptedio;

public class ConfigException extends RuntimeException
{
	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
