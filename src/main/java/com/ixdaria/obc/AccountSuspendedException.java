/*
 * A ServerCommandException that passes its message to the superclass constructor unchanged.
 */
package com.ixdaria.obc;

public class AccountSuspendedException extends ServerCommandException
{
	public AccountSuspendedException(String message)
	{
		super(message);
	}
}
