package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: password lock warning.
 */
public class PasswordLockWarningException extends LoginException
{
	public PasswordLockWarningException()
	{
		super();
	}
}
