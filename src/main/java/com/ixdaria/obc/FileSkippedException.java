/*
 * A checked exception whose only content is the message it is given.
 */
package com.ixdaria.obc;

public class FileSkippedException extends Exception
{
	public FileSkippedException(String message)
	{
		super(message);
	}
}
