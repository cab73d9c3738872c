package com.ixdaria.backup;

/**
 * Thrown when data can't be encrypted or decrypted.
 */
public class EncryptionException extends Exception
{
	public EncryptionException(String message)
	{
		super(message);
	}
}
