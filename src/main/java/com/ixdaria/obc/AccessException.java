/*
 * A checked Exception that carries only the message it is given.
 */
package com.ixdaria.obc;

public class AccessException extends Exception
{
	public AccessException(String message)
	{
		super(message);
	}
}
