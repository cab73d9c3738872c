/*
 * A checked exception whose only content is the message given to its constructor.
 */
package com.ixdaria.obc;

public class ProcessorException extends Exception
{
	public ProcessorException(String message)
	{
		super(message);
	}
}
