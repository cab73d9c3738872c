/*
 * A checked exception that carries both a message and its cause.
 */
package com.ixdaria.encryptedio;

public class BackupException2 extends Exception
{
	public BackupException2(String message, Throwable cause)
	{
		super(message, cause);
	}
}
