/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class SessionException extends Exception
{
	public SessionException(String message)
	{
		super(message);
	}
}
