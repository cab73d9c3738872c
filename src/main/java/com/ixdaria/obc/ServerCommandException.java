package com.ixdaria.obc;

/**
 * A refusal of a server command: the server's answer or the home's state stops it.
 */
public class ServerCommandException extends Exception
{
	public ServerCommandException()
	{
		super();
	}

	public ServerCommandException(String message)
	{
		super(message);
	}
}
