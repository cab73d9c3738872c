/*
 * A checked exception carrying a message and, optionally, its cause.
 */
package com.ixdaria.obc;

public class DbException extends Exception
{
	public DbException(String message)
	{
		super(message);
	}

	public DbException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
