package com.ixdaria.obc;

public class CommandNotAllowedException extends Exception
{
	public CommandNotAllowedException()
	{
		super();
	}
}
