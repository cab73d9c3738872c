/*
 * A checked exception whose only content is the given message.
 */
package com.ixdaria.obc;

public class ConnectionException extends Exception
{
	public ConnectionException(String message)
	{
		super(message);
	}
}
