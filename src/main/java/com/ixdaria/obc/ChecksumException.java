/*
 * A checked exception that holds only the message it is given.
 */
package com.ixdaria.obc;

public class ChecksumException extends Exception
{
	public ChecksumException(String message)
	{
		super(message);
	}
}
