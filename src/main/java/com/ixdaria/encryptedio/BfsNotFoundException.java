package com.ixdaria.encryptedio;

public class BfsNotFoundException extends BfsException
{
	public BfsNotFoundException(String message)
	{
		super(message);
	}
}
