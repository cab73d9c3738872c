package com.ixdaria.obc;

public class ServerBusyException extends Exception
{
	public ServerBusyException(String message)
	{
		super(message);
	}
}
