/*
 * A checked exception that carries only the message it is given, with no cause attached.
 */
package com.ixdaria.obc;

public class JobCancelledException extends Exception
{
	public JobCancelledException(String message)
	{
		super(message);
	}
}
