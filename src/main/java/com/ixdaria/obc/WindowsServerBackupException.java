/*
 * A checked exception that carries only a message and no cause.
 */
package com.ixdaria.obc;

public class WindowsServerBackupException extends Exception
{
	public WindowsServerBackupException(String message)
	{
		super(message);
	}
}
