/*
 * A checked exception that carries only a detail message.
 */
package com.ixdaria.obc;

public class TaskException extends Exception
{
	public TaskException(String message)
	{
		super(message);
	}
}
