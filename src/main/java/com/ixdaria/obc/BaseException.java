package com.ixdaria.obc;

public class BaseException extends Exception
{
	public BaseException(String message)
	{
		super(message);
	}
}
