package com.ixdaria.obc;

public class UserNotFoundException extends Exception
{
	public UserNotFoundException()
	{
		super();
	}
}
