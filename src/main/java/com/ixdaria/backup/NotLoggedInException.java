package com.ixdaria.backup;

/**
 * Thrown when the profile is asked for before the user has logged in.
 */
public class NotLoggedInException extends ProfileException
{
	public NotLoggedInException()
	{
		super();
	}

	public NotLoggedInException(String message)
	{
		super(message);
	}
}
