package com.ixdaria.encryptedio;

public class SearchException extends Exception
{
	public SearchException(String message)
	{
		super(message);
	}
}
