package com.ixdaria.backup;

/**
 * Thrown when a setting or a configuration file can't be read or is not valid.
 */
public class ConfigException extends Exception
{
	public ConfigException()
	{
		super();
	}

	public ConfigException(String message)
	{
		super(message);
	}
}
