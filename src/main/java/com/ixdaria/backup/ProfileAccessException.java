package com.ixdaria.backup;

/**
 * Thrown when the profile can't be accessed.
 */
public class ProfileAccessException extends ProfileException
{
	public ProfileAccessException()
	{
		super();
	}

	public ProfileAccessException(String message)
	{
		super(message);
	}
}
