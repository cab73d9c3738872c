package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: user quota exceeded.
 */
public class UserQuotaExceededException extends LoginException
{
	public UserQuotaExceededException()
	{
		super();
	}
}
