/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class RestoreException extends Exception
{
	public RestoreException(String message)
	{
		super(message);
	}
}
