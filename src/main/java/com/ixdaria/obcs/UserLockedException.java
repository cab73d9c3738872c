package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: user locked.
 */
public class UserLockedException extends LoginException
{
	public UserLockedException()
	{
		super();
	}
}
