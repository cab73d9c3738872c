package com.ixdaria.backup;

/**
 * Thrown when the backup server refuses the login.
 */
public class AuthenticationException extends Exception
{
	public AuthenticationException(String message)
	{
		super(message);
	}
}
