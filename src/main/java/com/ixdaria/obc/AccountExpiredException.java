package com.ixdaria.obc;

public class AccountExpiredException extends Exception
{
	public AccountExpiredException(String message)
	{
		super(message);
	}
}
