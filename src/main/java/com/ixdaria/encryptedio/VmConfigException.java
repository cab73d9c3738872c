package com.ixdaria.encryptedio;

public class VmConfigException extends Exception
{
	public VmConfigException(String message)
	{
		super(message);
	}
}
