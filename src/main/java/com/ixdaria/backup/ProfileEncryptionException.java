package com.ixdaria.backup;

/**
 * Thrown when the profile can't be decrypted.
 */
public class ProfileEncryptionException extends ProfileException
{
	public ProfileEncryptionException()
	{
		super();
	}

	public ProfileEncryptionException(String message)
	{
		super(message);
	}
}
