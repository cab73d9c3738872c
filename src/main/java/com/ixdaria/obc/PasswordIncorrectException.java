/*
 * A checked exception with no message or cause; callers must catch or declare it.
 */
package com.ixdaria.obc;

public class PasswordIncorrectException extends Exception
{
	public PasswordIncorrectException()
	{
		super();
	}
}
