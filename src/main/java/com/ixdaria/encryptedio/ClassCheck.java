package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.OracleDbBackupEngine;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Oracle engine of a backup set task: connects to the database and copies its tablespaces,
 * parameter file, control file and archived logs into the working folder. The work is handed on to
 * OracleDbBackupEngine.
 */
public class ClassCheck extends OracleDbBackupEngine
{
	/** Oracle error reported when the user lacks the Java system privilege */
	private static final String NO_JAVA_SYS_PRIV_ERROR = "ORA-29532";

	private static final ObcRes messages = ObcConfig.getRes();

	public ClassCheck(BackupContext context, String host, String sid, String port, String username, String password, String backupDir, long backupTime)
		throws SQLException
	{
		super(context, host, port, sid, username, password, backupDir, backupTime);
	}

	/**
	 * The form the Oracle source explorer uses: dbInfo is the part of the thin driver address after
	 * the host, "port:sid". The engine always connects with the thin driver, so driver is not read.
	 */
	public ClassCheck(BackupContext context, String dbInfo, String host, String driver, String username, String password, String backupDir)
		throws SQLException
	{
		this(context, host, dbInfo.substring(dbInfo.indexOf(':') + 1), dbInfo.substring(0, Math.max(dbInfo.indexOf(':'), 0)), username, password, backupDir, System.currentTimeMillis());
	}

	/**
	 * The data file extension, whose files are the ones rolled in fixed blocks.
	 */
	public static boolean matchesExtension(String ext)
	{
		return "dbf".equalsIgnoreCase(ext);
	}

	/**
	 * Removes the files of earlier runs from the working folder before this run copies new ones.
	 */
	public void start(long backupTime)
	{
		deleteOldFiles(backupTime);
	}

	/**
	 * The names of the database's tablespaces, the items a backup set selects from.
	 */
	public Collection getItemNames() throws SQLException
	{
		return listTablespaces();
	}

	public Collection getTablespaces() throws SQLException
	{
		return getItemNames();
	}

	/**
	 * Backs up the given tablespaces, then the temp file script, parameter file, control file, dump
	 * directories and archived logs, and removes archived logs older than logDays. The other selected
	 * paths name no tablespace and are left to the file backup.
	 */
	public void backupDatabase(BackupSetEvent setEvent, Collection tablespaceList, int logDays, ArrayList otherPaths)
		throws IOException, SQLException, OracleBackupException
	{
		if (tablespaceList == null)
			return;

		attachEvent(setEvent);
		try
		{
			initialize();
			fireInfo(setEvent, messages.getMessage("ORA_BEGIN_DATABASE_BACKUP"));
			try
			{
				Iterator tablespaces = tablespaceList.iterator();
				while (tablespaces.hasNext())
					backupTablespace((String) tablespaces.next());

				generateAddTempFileSql();
				backupParameterFile();
				backupControlFile();
				createDumpDirs();
				backupArchivedLogs();
				removeArchiveLogs(logDays);
			}
			finally
			{
				fireInfo(setEvent, messages.getMessage("ORA_END_DATABASE_BACKUP"));
			}
		}
		catch (SQLException e)
		{
			throwBackupException(setEvent, e);
		}
		finally
		{
			dropOracleObjects();
			detachEvent();
		}
	}

	/**
	 * Backs up the archived logs made since the last backup and removes those older than logDays.
	 */
	public void backupLogs(BackupSetEvent setEvent, int logDays)
		throws IOException, SQLException, OracleBackupException
	{
		attachEvent(setEvent);
		try
		{
			initialize();
			fireInfo(setEvent, messages.getMessage("ORA_BEGIN_ARCHIVED_LOG_BACKUP"));
			try
			{
				backupArchivedLogs();
				removeArchiveLogs(logDays);
			}
			finally
			{
				fireInfo(setEvent, messages.getMessage("ORA_END_ARCHIVED_LOG_BACKUP"));
			}
		}
		catch (SQLException e)
		{
			throwBackupException(setEvent, e);
		}
		finally
		{
			dropOracleObjects();
			detachEvent();
		}
	}

	/**
	 * A missing Java system privilege is logged and thrown as OracleBackupException; any other error
	 * is rethrown unchanged.
	 */
	private static void throwBackupException(BackupSetEvent setEvent, SQLException e)
		throws SQLException, OracleBackupException
	{
		String error = e.getMessage();
		if (error == null || !error.toUpperCase().startsWith(NO_JAVA_SYS_PRIV_ERROR))
			throw e;
		String message = messages.getMessage("ORA_NO_JAVA_SYS_PRIV");
		setEvent.fireLogErrorEvent(message);
		setEvent.fireLogLocalErrorEvent(message);
		throw new OracleBackupException(message);
	}

	private static void fireInfo(BackupSetEvent setEvent, String message)
	{
		setEvent.fireLogInfoEvent(message);
		setEvent.fireLogLocalInfoEvent(message);
		setEvent.fireLogServerInfoEvent(message);
	}
}
