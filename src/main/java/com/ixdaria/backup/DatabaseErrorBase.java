package com.ixdaria.backup;

import java.sql.SQLException;

/**
 * A database of a backup set cannot be reached or used as the backup needs it.
 */
public class DatabaseErrorBase extends SQLException
{
	public DatabaseErrorBase(String message)
	{
		super(message);
	}
}
