package com.ixdaria.obc;

public class BackupException3 extends BackupException
{
	public BackupException3(String msg)
	{
		super(msg);
	}
}
