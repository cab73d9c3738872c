package com.ixdaria.encryptedio;

public class VmDownloadException extends Exception
{
	public VmDownloadException(String message)
	{
		super(message);
	}
}
