/*
 * A ServerCommandException that holds only the message it is given.
 */
package com.ixdaria.obc;

public class ClientVersionException extends ServerCommandException
{
	public ClientVersionException(String message)
	{
		super(message);
	}
}
