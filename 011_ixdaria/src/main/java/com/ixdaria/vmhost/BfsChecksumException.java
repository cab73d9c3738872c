/*
 * BfsException for checksum errors, carrying a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsChecksumException extends BfsException
{

	public BfsChecksumException(String message)
	{
		super(message);
	}

	public BfsChecksumException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
