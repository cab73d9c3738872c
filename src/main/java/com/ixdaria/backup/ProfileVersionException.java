package com.ixdaria.backup;

/**
 * Thrown when the profile has a version this client can't read.
 */
public class ProfileVersionException extends ProfileException
{
	public ProfileVersionException()
	{
		super();
	}

	public ProfileVersionException(String message)
	{
		super(message);
	}
}
