/*
 * Checked exception whose only content is the message it is given.
 */
package com.ixdaria.obc;

public class BackupSetException extends Exception
{
	public BackupSetException(String message)
	{
		super(message);
	}
}
