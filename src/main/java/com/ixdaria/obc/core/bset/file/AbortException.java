package com.ixdaria.obc.core.bset.file;

public class AbortException extends Exception
{
	public AbortException(String message)
	{
		super(message);
	}
}
