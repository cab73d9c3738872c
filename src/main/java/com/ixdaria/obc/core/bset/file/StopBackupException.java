/*
 * A checked exception with only a message, which callers must catch or declare.
 */
package com.ixdaria.obc.core.bset.file;

public class StopBackupException extends Exception
{
	public StopBackupException(String message)
	{
		super(message);
	}
}
