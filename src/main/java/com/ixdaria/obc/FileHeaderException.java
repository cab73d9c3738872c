package com.ixdaria.obc;

public class FileHeaderException extends Exception
{
	public FileHeaderException(String message)
	{
		super(message);
	}
}
