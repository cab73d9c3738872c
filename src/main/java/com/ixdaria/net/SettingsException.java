package com.ixdaria.net;

/**
 * Signifies that a settings or version file cannot be read.
 */
public class SettingsException extends Exception
{
	public SettingsException(String msg)
	{
		super(msg);
	}
}
