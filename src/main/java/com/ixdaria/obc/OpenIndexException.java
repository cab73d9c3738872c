/*
 * A checked exception carrying a message, with or without the cause that triggered it.
 */
package com.ixdaria.obc;

public class OpenIndexException extends Exception
{
	public OpenIndexException(String message)
	{
		super(message);
	}

	public OpenIndexException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
