/*
 * Checked exception holding just a message, with no cause or other fields.
 */
package com.ixdaria.obc;

public class BackupQuotaException extends Exception
{
	public BackupQuotaException(String message)
	{
		super(message);
	}
}
