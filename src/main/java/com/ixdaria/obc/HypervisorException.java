/*
 * A checked exception with a message and, when given, the underlying cause.
 */
package com.ixdaria.obc;

public class HypervisorException extends Exception
{
	public HypervisorException(String message)
	{
		super(message);
	}

	public HypervisorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
