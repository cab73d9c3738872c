package com.ixdaria.backup;

/**
 * Thrown when the profile is not found.
 */
public class ProfileNotFoundException extends ProfileException
{
	public ProfileNotFoundException()
	{
		super();
	}

	public ProfileNotFoundException(String message)
	{
		super(message);
	}
}
