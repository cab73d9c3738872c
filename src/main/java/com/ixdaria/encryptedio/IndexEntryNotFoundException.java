/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ixdaria.encryptedio;

public class IndexEntryNotFoundException extends RuntimeException
{
	public IndexEntryNotFoundException(String message)
	{
		super(message);
	}
}
