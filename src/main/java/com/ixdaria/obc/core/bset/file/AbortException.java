/*
 * An unchecked exception with only a message, so methods that throw it need not declare it.
 */
package com.ixdaria.obc.core.bset.file;

public class AbortException extends RuntimeException
{
	public AbortException(String message)
	{
		super(message);
	}
}
