package com.ixdaria.obc;

public class ScheduleIOException extends Exception
{
	public ScheduleIOException(String message)
	{
		super(message);
	}
}
