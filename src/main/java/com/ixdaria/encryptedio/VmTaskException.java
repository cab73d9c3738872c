package com.ixdaria.encryptedio;

public class VmTaskException extends Exception
{
	public VmTaskException(String message)
	{
		super(message);
	}

	public VmTaskException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
