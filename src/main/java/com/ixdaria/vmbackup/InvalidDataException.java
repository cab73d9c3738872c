package com.ixdaria.vmbackup;

import java.io.IOException;

/**
 * Thrown when stored data cannot be decoded.
 */
public class InvalidDataException extends IOException
{
	public InvalidDataException(String message)
	{
		super(message);
	}
}
