package com.ixdaria.backup;

/**
 * Thrown when the padding of decrypted data is not valid, mostly because the key is wrong.
 */
public class PaddingException extends Exception
{
	public PaddingException(String message)
	{
		super(message);
	}
}
