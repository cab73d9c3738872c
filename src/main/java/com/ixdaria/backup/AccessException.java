package com.ixdaria.backup;

import java.io.IOException;

/**
 * Thrown when a file or resource can't be accessed.
 */
public class AccessException extends IOException
{
	public AccessException(String message)
	{
		super(message);
	}
}
