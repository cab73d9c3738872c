package com.ixdaria.backup;

/**
 * Thrown when the profile is locked.
 */
public class ProfileLockedException extends ProfileException
{
	public ProfileLockedException()
	{
		super();
	}

	public ProfileLockedException(String message)
	{
		super(message);
	}
}
