package com.ixdaria.obcs;

/**
 * Thrown when the user configuration cannot be loaded.
 */
public class ConfigLoadException extends Exception
{
	public ConfigLoadException(String message)
	{
		super(message);
	}
}
