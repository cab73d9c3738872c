package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: user suspended.
 */
public class UserSuspendedException extends LoginException
{
	public UserSuspendedException()
	{
		super();
	}
}
