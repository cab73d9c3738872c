package com.ixdaria.backup;

/**
 * Base of the exceptions met when the user profile is fetched, read or saved.
 */
public class ProfileException extends Exception
{
	public ProfileException()
	{
		super();
	}

	public ProfileException(String message)
	{
		super(message);
	}
}
