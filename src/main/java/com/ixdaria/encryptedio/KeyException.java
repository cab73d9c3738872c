/*
 * A checked exception that carries only a message, with no cause.
 */
package com.ixdaria.encryptedio;

public class KeyException extends Exception
{
	public KeyException(String message)
	{
		super(message);
	}
}
