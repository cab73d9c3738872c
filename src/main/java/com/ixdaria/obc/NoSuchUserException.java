/*
 * A checked exception with no message or cause; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class NoSuchUserException extends Exception
{
	public NoSuchUserException()
	{
		super();
	}
}
