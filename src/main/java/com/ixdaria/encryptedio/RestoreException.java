/*
 * A checked exception that carries only its message and no cause.
 */
package com.ixdaria.encryptedio;

public class RestoreException extends Exception
{
	public RestoreException(String message)
	{
		super(message);
	}
}
