package com.ixdaria.backup;

/**
 * Thrown when a chunk source for a backup file cannot be opened.
 */
public class ChunkSourceException extends Exception
{
	public ChunkSourceException(String message)
	{
		super(message);
	}
}
