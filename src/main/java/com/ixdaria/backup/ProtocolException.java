package com.ixdaria.backup;

/**
 * Thrown when a reply from the server does not follow the protocol.
 */
public class ProtocolException extends Exception
{
	public ProtocolException(String message)
	{
		super(message);
	}
}
