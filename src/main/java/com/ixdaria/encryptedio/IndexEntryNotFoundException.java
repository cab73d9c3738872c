package com.ixdaria.encryptedio;

public class IndexEntryNotFoundException extends Exception
{
	public IndexEntryNotFoundException(String message)
	{
		super(message);
	}
}
