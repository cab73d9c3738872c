/*
 * Base I/O exception for this package; the no-argument form uses a fixed placeholder message.
 */
package com.ixdaria.vmhost;

import java.io.IOException;

public class BfsException extends IOException
{

	public BfsException()
	{
		super("Unspecified [BfsException]");
	}

	public BfsException(String message)
	{
		super(message);
	}

	public BfsException(String message, Throwable cause)
	{
		super(message);
		// The cause is attached afterwards because the superclass constructor used here takes only
		// the message.
		initCause(cause);
	}
}
