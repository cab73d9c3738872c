package com.ixdaria.obc;

public class LoginFailureException extends Exception
{
	public LoginFailureException(String message)
	{
		super(message);
	}
}
