package com.ixdaria.obc;

public class TrialExpiredException extends Exception
{
	public TrialExpiredException(String message)
	{
		super(message);
	}
}
