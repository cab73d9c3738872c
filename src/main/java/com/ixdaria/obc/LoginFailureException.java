/*
 * A ServerCommandException that carries only the given message, with no cause attached.
 */
package com.ixdaria.obc;

public class LoginFailureException extends ServerCommandException
{
	public LoginFailureException(String message)
	{
		super(message);
	}
}
