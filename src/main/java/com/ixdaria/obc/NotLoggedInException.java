/*
 * A checked exception with no message or cause; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class NotLoggedInException extends Exception
{
	public NotLoggedInException()
	{
		super();
	}
}
