/*
 * A ServerCommandException subtype, so handlers for refused server commands also catch it.
 */
package com.ixdaria.obc;

public class ServerBusyException extends ServerCommandException
{
	public ServerBusyException(String message)
	{
		super(message);
	}
}
