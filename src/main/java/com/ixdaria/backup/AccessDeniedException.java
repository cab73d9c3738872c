package com.ixdaria.backup;

/**
 * Thrown when access to a file or resource is denied.
 */
public class AccessDeniedException extends Exception
{
	public AccessDeniedException(String message)
	{
		super(message);
	}
}
