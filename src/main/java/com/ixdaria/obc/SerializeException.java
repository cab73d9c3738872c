package com.ixdaria.obc;

public class SerializeException extends Exception
{
	public SerializeException(String message)
	{
		super(message);
	}
}
