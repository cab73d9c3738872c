package com.ixdaria.backup;

/**
 * Base of the exceptions whose message comes from a resource bundle.
 */
public class ResourceMessageException extends RuntimeException
{
	public ResourceMessageException(String message)
	{
		super(message);
	}
}
