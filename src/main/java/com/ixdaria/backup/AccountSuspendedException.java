package com.ixdaria.backup;

/**
 * Thrown when the account of the user is suspended.
 */
public class AccountSuspendedException extends ProfileException
{
	public AccountSuspendedException()
	{
		super();
	}

	public AccountSuspendedException(String message)
	{
		super(message);
	}
}
