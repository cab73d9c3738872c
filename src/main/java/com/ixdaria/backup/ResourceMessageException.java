package com.ixdaria.backup;

/**
 * Base of the exceptions whose message comes from a resource bundle.
 */
public class ResourceMessageException extends Exception
{
	public ResourceMessageException(String message)
	{
		super(message);
	}
}
