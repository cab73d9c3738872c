package com.ixdaria.obc;

public class AccountSuspendedException extends Exception
{
	public AccountSuspendedException(String message)
	{
		super(message);
	}
}
