package com.ixdaria.obc;

/**
 * Thrown when VMware configuration can't be written to or read from its stream. Unchecked, as the
 * serialize and deserialize methods declare no exceptions.
 */
public class SerializeException extends RuntimeException
{
	public SerializeException(String message)
	{
		super(message);
	}

	public SerializeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
