package com.ixdaria.backup;

/**
 * Thrown when the profile is corrupted.
 */
public class ProfileCorruptedException extends ProfileException
{
	public ProfileCorruptedException()
	{
		super();
	}

	public ProfileCorruptedException(String message)
	{
		super(message);
	}
}
