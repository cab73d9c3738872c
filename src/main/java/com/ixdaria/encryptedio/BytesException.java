/*
 * An unchecked exception carrying a message and, optionally, its cause.
 */
package com.ixdaria.encryptedio;

public class BytesException extends RuntimeException
{
	public BytesException(String message)
	{
		super(message);
	}

	public BytesException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
