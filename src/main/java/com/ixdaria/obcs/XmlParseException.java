package com.ixdaria.obcs;

/**
 * Thrown when profile XML cannot be parsed.
 */
public class XmlParseException extends Exception
{
	public XmlParseException(String message)
	{
		super(message);
	}
}
