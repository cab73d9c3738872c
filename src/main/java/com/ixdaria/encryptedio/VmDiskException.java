package com.ixdaria.encryptedio;

public class VmDiskException extends Exception
{
	public VmDiskException(String message)
	{
		super(message);
	}
}
