/*
 * A checked exception that holds only the message it is given.
 */
package com.ixdaria.obc;

public class CancelException extends Exception
{
	public CancelException(String message)
	{
		super(message);
	}
}
