/*
 * Checked exception that carries only its message and no other state.
 */
package com.ixdaria.obc;

public class BackupInitException extends Exception
{
	public BackupInitException(String message)
	{
		super(message);
	}
}
