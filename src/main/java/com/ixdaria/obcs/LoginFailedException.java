package com.ixdaria.obcs;

/**
 * Thrown when logging in to the server fails.
 */
public class LoginFailedException extends Exception
{
	public LoginFailedException(String message)
	{
		super(message);
	}
}
