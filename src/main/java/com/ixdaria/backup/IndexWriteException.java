package com.ixdaria.backup;

/**
 * Thrown when the index or its log can't be written.
 */
public class IndexWriteException extends java.io.IOException
{
	public IndexWriteException(String message)
	{
		super(message);
	}
}
