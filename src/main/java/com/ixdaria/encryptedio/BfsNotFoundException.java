package com.ixdaria.encryptedio;

public class BfsNotFoundException extends Exception
{
	public BfsNotFoundException(String message)
	{
		super(message);
	}
}
