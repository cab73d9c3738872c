package com.ixdaria.vmhost;

/**
 * Thrown when an entry cannot be deleted from a backup set index.
 */
public class IndexDeleteException extends BfsException
{
	public IndexDeleteException(String message)
	{
		super(message);
	}

	public IndexDeleteException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
