package com.ixdaria.backup;

/**
 * Thrown when a configuration key names a class that is not a key.
 */
public class ConfigKeyException extends ConfigException
{
	public ConfigKeyException(String message)
	{
		super(message);
	}
}
