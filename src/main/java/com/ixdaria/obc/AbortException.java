/*
 * A checked Exception that carries only the message it is given.
 */
package com.ixdaria.obc;

public class AbortException extends Exception
{
	public AbortException(String message)
	{
		super(message);
	}
}
