/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class UnrecoverableException extends Exception
{
	public UnrecoverableException(String message)
	{
		super(message);
	}
}
