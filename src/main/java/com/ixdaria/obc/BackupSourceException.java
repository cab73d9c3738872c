/*
 * Checked exception with nothing but a message passed to Exception.
 */
package com.ixdaria.obc;

public class BackupSourceException extends Exception
{
	public BackupSourceException(String message)
	{
		super(message);
	}
}
