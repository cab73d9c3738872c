package com.ixdaria.backup;

import java.io.IOException;

/**
 * Thrown when access to a file or resource is denied.
 */
public class AccessDeniedException extends IOException
{
	public AccessDeniedException(String message)
	{
		super(message);
	}
}
