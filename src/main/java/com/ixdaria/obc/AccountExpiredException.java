/*
 * A ServerCommandException that passes its message to the superclass constructor unchanged.
 */
package com.ixdaria.obc;

public class AccountExpiredException extends ServerCommandException
{
	public AccountExpiredException(String message)
	{
		super(message);
	}
}
