package com.ixdaria.obc;

/**
 * A backup job could not go on (see ErrorDetail).
 */
public class BackupException5 extends Exception
{
	public BackupException5()
	{
		super();
	}

	public BackupException5(String msg)
	{
		super(msg);
	}
}
