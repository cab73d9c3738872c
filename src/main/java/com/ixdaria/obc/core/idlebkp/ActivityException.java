package com.ixdaria.obc.core.idlebkp;

public class ActivityException extends Exception
{
	public ActivityException(String message)
	{
		super(message);
	}
}
