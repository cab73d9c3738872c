package com.ixdaria.vmhost;

/**
 * Thrown when a file operation fails.
 */
public class FileException extends Exception
{
	public FileException(String message)
	{
		super(message);
	}
}
