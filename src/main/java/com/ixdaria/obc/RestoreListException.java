/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class RestoreListException extends Exception
{
	public RestoreListException(String message)
	{
		super(message);
	}
}
