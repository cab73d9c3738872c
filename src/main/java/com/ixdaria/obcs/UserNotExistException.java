package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: user not exist.
 */
public class UserNotExistException extends LoginException
{
	public UserNotExistException()
	{
		super();
	}
}
