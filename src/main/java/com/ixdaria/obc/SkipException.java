/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class SkipException extends Exception
{
	public SkipException(String message)
	{
		super(message);
	}
}
