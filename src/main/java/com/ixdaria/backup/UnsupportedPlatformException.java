package com.ixdaria.backup;

/**
 * Thrown when the job can't run on this operating system.
 */
public class UnsupportedPlatformException extends GeneralBackupException
{
	public UnsupportedPlatformException()
	{
		super();
	}
}
