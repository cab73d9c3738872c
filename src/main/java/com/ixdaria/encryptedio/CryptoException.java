/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.ixdaria.encryptedio;

public class CryptoException extends Exception
{
	public CryptoException(String message)
	{
		super(message);
	}
}
