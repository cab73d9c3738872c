/*
 * A checked exception apart from DbException, so DbException handlers miss it.
 */
package com.ixdaria.obc;

public class DbInitException extends Exception
{
	public DbInitException(String message)
	{
		super(message);
	}

	public DbInitException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
