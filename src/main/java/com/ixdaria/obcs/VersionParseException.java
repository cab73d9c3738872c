package com.ixdaria.obcs;

/**
 * Thrown when a version text cannot be parsed.
 */
public class VersionParseException extends Exception
{
	public VersionParseException(String message)
	{
		super(message);
	}
}
