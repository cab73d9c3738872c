package com.ixdaria.vmbackup;

/**
 * Thrown when a quota is exceeded.
 */
public class QuotaException extends Exception
{
	public QuotaException(String message)
	{
		super(message);
	}
}
