package com.ixdaria.backup;

/**
 * Thrown when a configuration lacks a value it must have or has one out of range.
 */
public class ConfigValidationException extends ConfigException
{
	public ConfigValidationException(String message)
	{
		super(message);
	}
}
