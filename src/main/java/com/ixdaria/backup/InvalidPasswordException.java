package com.ixdaria.backup;

/**
 * Thrown when the server refuses the password.
 */
public class InvalidPasswordException extends ProfileException
{
	public InvalidPasswordException()
	{
		super();
	}

	public InvalidPasswordException(String message)
	{
		super(message);
	}
}
