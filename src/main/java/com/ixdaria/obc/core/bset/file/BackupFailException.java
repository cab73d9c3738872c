/*
 * A checked exception with only a message, which callers must catch or declare.
 */
package com.ixdaria.obc.core.bset.file;

public class BackupFailException extends Exception
{
	public BackupFailException(String message)
	{
		super(message);
	}
}
