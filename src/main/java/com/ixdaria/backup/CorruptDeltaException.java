package com.ixdaria.backup;

/**
 * Thrown when an in-file delta can't be read or merged with its full file.
 */
public class CorruptDeltaException extends Exception
{
	public CorruptDeltaException(String message)
	{
		super(message);
	}
}
