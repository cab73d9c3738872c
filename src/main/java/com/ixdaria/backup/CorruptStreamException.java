package com.ixdaria.backup;

import java.io.IOException;

/**
 * Thrown when data read from the server is damaged.
 */
public class CorruptStreamException extends IOException
{
	public CorruptStreamException(String message)
	{
		super(message);
	}
}
