package com.ixdaria.backup;

/**
 * Thrown when the account of the user has expired.
 */
public class AccountExpiredException extends ProfileException
{
	public AccountExpiredException()
	{
		super();
	}

	public AccountExpiredException(String message)
	{
		super(message);
	}
}
