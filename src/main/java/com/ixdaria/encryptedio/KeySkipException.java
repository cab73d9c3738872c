/*
 * A checked exception that carries only a message, with no cause.
 */
package com.ixdaria.encryptedio;

public class KeySkipException extends Exception
{
	public KeySkipException(String message)
	{
		super(message);
	}
}
