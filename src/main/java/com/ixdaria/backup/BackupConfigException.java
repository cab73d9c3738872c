package com.ixdaria.backup;

/**
 * Thrown when the settings of a backup set can't be used for the backup.
 */
public class BackupConfigException extends ConfigException
{
	public BackupConfigException(String message)
	{
		super(message);
	}
}
