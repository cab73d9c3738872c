/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class UnableToLoadLibrary extends Exception
{
	public UnableToLoadLibrary(String message)
	{
		super(message);
	}
}
