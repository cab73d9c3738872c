/*
 * A checked exception with just a message; it offers no cause constructor.
 */
package com.ixdaria.obc;

public class InterruptedIndexException extends Exception
{
	public InterruptedIndexException(String message)
	{
		super(message);
	}
}
