package com.ixdaria.backup;

/**
 * Thrown when the profile can't be loaded.
 */
public class ProfileLoadException extends ProfileException
{
	public ProfileLoadException()
	{
		super();
	}

	public ProfileLoadException(String message)
	{
		super(message);
	}
}
