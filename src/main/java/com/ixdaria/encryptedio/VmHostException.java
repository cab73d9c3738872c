package com.ixdaria.encryptedio;

public class VmHostException extends Exception
{
	public VmHostException(String message)
	{
		super(message);
	}

	public VmHostException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
