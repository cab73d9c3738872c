package com.ixdaria.vmbackup;

/**
 * Thrown when a parameter list cannot be read or written.
 */
public class ParamException extends Exception
{
	public ParamException(String message)
	{
		super(message);
	}
}
