/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class UserInterruptedException extends Exception
{
	public UserInterruptedException(String message)
	{
		super(message);
	}
}
