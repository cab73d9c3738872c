/*
 * A checked exception whose only content is the message given to its constructor.
 */
package com.ixdaria.obc;

public class OpenException extends Exception
{
	public OpenException(String message)
	{
		super(message);
	}
}
