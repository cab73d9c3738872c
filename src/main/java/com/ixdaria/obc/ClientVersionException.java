package com.ixdaria.obc;

public class ClientVersionException extends Exception
{
	public ClientVersionException(String message)
	{
		super(message);
	}
}
