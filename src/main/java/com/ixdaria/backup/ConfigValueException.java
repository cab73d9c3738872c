package com.ixdaria.backup;

/**
 * Thrown when a configuration value is not of the type asked for.
 */
public class ConfigValueException extends ConfigException
{
	public ConfigValueException(String message)
	{
		super(message);
	}
}
