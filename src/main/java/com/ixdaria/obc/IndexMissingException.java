/*
 * A checked exception carrying a message and no cause, nothing else.
 */
package com.ixdaria.obc;

public class IndexMissingException extends Exception
{
	public IndexMissingException(String message)
	{
		super(message);
	}
}
