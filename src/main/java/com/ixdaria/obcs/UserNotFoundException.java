package com.ixdaria.obcs;

/**
 * Thrown when the user no longer exists on the server.
 */
public class UserNotFoundException extends LoginFailedException
{
	public UserNotFoundException(String message)
	{
		super(message);
	}
}
