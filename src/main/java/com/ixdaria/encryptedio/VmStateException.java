package com.ixdaria.encryptedio;

public class VmStateException extends Exception
{
	public VmStateException(String message)
	{
		super(message);
	}
}
