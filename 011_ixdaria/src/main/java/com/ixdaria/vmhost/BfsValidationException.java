/*
 * BfsException for validation errors, built from a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsValidationException extends BfsException
{

	public BfsValidationException(String message)
	{
		super(message);
	}

	public BfsValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
