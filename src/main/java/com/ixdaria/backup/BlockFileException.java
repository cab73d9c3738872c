package com.ixdaria.backup;

/**
 * Thrown when a block file (the B+-tree file of the local index) can't be opened, read or written.
 */
public class BlockFileException extends Exception
{
	public BlockFileException(String message)
	{
		super(message);
	}

	public BlockFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
