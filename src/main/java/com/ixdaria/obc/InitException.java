/*
 * A checked exception whose only state is the message text passed in.
 */
package com.ixdaria.obc;

public class InitException extends Exception
{
	public InitException(String message)
	{
		super(message);
	}
}
