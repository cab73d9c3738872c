/*
 * A checked exception carrying a message only.
 */
package com.ixdaria.obc;

public class EncryptionException extends Exception
{
	public EncryptionException(String message)
	{
		super(message);
	}
}
