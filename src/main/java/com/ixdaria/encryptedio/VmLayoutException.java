package com.ixdaria.encryptedio;

public class VmLayoutException extends Exception
{
	public VmLayoutException(String message)
	{
		super(message);
	}
}
