/*
 * A ServerCommandException subtype built from a message alone, caught wherever its parent is.
 */
package com.ixdaria.obc;

public class InvalidPasswordException extends ServerCommandException
{
	public InvalidPasswordException(String message)
	{
		super(message);
	}
}
