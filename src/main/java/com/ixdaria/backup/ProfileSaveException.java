package com.ixdaria.backup;

/**
 * Thrown when the profile can't be saved.
 */
public class ProfileSaveException extends ProfileException
{
	public ProfileSaveException()
	{
		super();
	}

	public ProfileSaveException(String message)
	{
		super(message);
	}
}
