package com.ixdaria.backup;

/**
 * Thrown when the server has no such user.
 */
public class NoSuchUserException extends ProfileException
{
	public NoSuchUserException()
	{
		super();
	}

	public NoSuchUserException(String message)
	{
		super(message);
	}
}
