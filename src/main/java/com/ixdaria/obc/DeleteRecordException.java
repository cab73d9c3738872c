/*
 * A checked exception carrying a message only, with no cause.
 */
package com.ixdaria.obc;

public class DeleteRecordException extends Exception
{
	public DeleteRecordException(String message)
	{
		super(message);
	}
}
