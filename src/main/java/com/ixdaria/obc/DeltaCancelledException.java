package com.ixdaria.obc;

public class DeltaCancelledException extends Exception
{
	public DeltaCancelledException(String message)
	{
		super(message);
	}
}
