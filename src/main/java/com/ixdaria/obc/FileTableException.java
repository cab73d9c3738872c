package com.ixdaria.obc;

public class FileTableException extends Exception
{
	public FileTableException(String message)
	{
		super(message);
	}
}
