package com.ixdaria.backup;

import java.sql.SQLException;

/**
 * Thrown when a tablespace is to be left out of the backup (its BEGIN BACKUP failed).
 */
public class SkipTablespaceException extends SQLException
{
	public SkipTablespaceException(String message)
	{
		super(message);
	}
}
