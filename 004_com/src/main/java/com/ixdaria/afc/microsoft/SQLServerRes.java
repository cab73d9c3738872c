/*
 * Message keys and English text for the SQL Server manager and its backups. Each constant takes
 * its key from LocaleUtil.nextKey() when the class loads, and getContents hands the key-to-text
 * table to LocaleUtil; "{0}" marks where an argument such as a database name goes.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.LocaleUtil;

import java.util.Locale;

public class SQLServerRes extends LocaleUtil
{
	public static final String UNABLE_TO_LOAD_DLL = nextKey();
	public static final String MSSQL_NOT_INSTALLED = nextKey();
	
	public static final String  START_BACKUP = nextKey();
	public static final String  END_BACKUP = nextKey();
	
	public static final String  START_BACKUP_DATABASE = nextKey();
	public static final String  END_BACKUP_DATABASE = nextKey();

	
	public static final String  START_BACKUP_LOG = nextKey();
	public static final String  END_BACKUP_LOG = nextKey();
	
	/**
	 * This table must stay below the key constants: static fields initialize in textual order, so
	 * rows placed above them would read null keys. A new message needs both a constant and a row
	 * here.
	 */
	static final Object[][] contents =
	{
		{UNABLE_TO_LOAD_DLL, "Unable to load ''{0}'' from library path"},
		{MSSQL_NOT_INSTALLED, "Microsoft SQL Server cannot be found on this computer!"},
	
		{START_BACKUP, "  [Start] Backing up database \"{0}\"..."},
		{END_BACKUP, "... completed."},
		
		{START_BACKUP_DATABASE, "      [Start] Database - \"{0}\""},
		{END_BACKUP_DATABASE, "      [End] Database"},

		{START_BACKUP_LOG, "      [Start] Backing up log files ..."},
		{END_BACKUP_LOG, "      [End]"},
	};

	public SQLServerRes()
	{
		super();
	}

	public SQLServerRes(Locale locale)
	{
		super(locale);
	}

	public Object[][] getContents()
	{
		return contents;
	}
}
