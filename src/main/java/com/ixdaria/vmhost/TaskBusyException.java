package com.ixdaria.vmhost;

/**
 * Thrown when another task is already in progress.
 */
public class TaskBusyException extends Exception
{
	public TaskBusyException(String message)
	{
		super(message);
	}
}
