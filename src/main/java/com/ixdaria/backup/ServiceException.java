package com.ixdaria.backup;

/**
 * Thrown when the backup service refuses the request of a user.
 */
public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}
}
