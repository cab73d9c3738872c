/*
 * An IOException that carries a message, or a default one if none is given, and can also carry a
 * cause attached through initCause.
 */
package com.ixdaria.obc;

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
		initCause(cause);
	}
}
