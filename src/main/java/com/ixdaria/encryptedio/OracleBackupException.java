/*
 * A checked exception that carries only a message and no cause.
 */
package com.ixdaria.encryptedio;

public class OracleBackupException extends Exception
{
	public OracleBackupException(String message)
	{
		super(message);
	}
}
