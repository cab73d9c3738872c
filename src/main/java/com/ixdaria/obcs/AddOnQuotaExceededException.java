package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: add on quota exceeded.
 */
public class AddOnQuotaExceededException extends LoginException
{
	public AddOnQuotaExceededException()
	{
		super();
	}
}
