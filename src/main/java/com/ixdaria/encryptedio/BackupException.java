/*
 * Checked exception with a message only; BackupEntry.load rethrows one as IOException.
 */
package com.ixdaria.encryptedio;

public class BackupException extends Exception
{
	public BackupException(String message)
	{
		super(message);
	}
}
