package com.ixdaria.obc;

public class ServerCommandException extends Exception
{
	public ServerCommandException(String message)
	{
		super(message);
	}
}
