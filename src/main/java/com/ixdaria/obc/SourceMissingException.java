/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class SourceMissingException extends Exception
{
	public SourceMissingException(String message)
	{
		super(message);
	}
}
