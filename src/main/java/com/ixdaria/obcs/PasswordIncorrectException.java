package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: password incorrect.
 */
public class PasswordIncorrectException extends LoginException
{
	public PasswordIncorrectException()
	{
		super();
	}
}
