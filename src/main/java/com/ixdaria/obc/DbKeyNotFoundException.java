/*
 * A DbException subclass whose only constructor takes a message and a cause.
 */
package com.ixdaria.obc;

public class DbKeyNotFoundException extends DbException
{
	public DbKeyNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
