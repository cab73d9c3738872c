/*
 * Backs up SQL Server databases by having SqlServerBackupHelper write them under the set's backup
 * directory, then runs them through SQL-specific stages of the BackupSetBase lifecycle. The helper
 * is created from the set event in the constructor, and the module counts as enabled only when the
 * session service is available and the server settings enable SQL Server.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.BackupSession;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;

/**
 * Backup set for Microsoft SQL Server databases.
 */

public class SqlServerBackupSet
	extends BackupSetBase
{
	/**
	 * Created once per set and called with the output directory in prepareDatabases.
	 */
	private	SqlServerBackupHelper	sqlBackup;

	public SqlServerBackupSet(
		BackupSession session,
		QuotaItem item,
		String backupId,
		String backupType,
		BackupSetEvent event,
		String tempDir)
		throws SQLServerExpt.UnableToLoadLibrary, IOException
	{
		super(session, item, backupId, backupType, event, tempDir);

		sqlBackup = new SqlServerBackupHelper(event);
	}

	protected void prepareDatabases()
	{
		// Output goes to backupDir/backupName, e.g. /bk and Db1 give /bk/Db1; a helper failure
		// propagates to the caller.
		File dir = new File(backupSet.getBackupDir(), backupSet.getBackupName());
		String outputDir = dir.getAbsolutePath();

		try
		{
			sqlBackup.backup(outputDir);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	protected void createFirstStage()
	{
		firstStage = new SqlFirstStage(eventLog, backupSet, sessionInfo,
			fileSetInfo, session, dataDir);
	}

	protected void createSecondStage(boolean firstTime)
	{
		secondStage = new SqlSecondStage(session, backupSet, secondStageId,
			eventLog, operationInfo, (SqlFirstStage) firstStage);
	}

	protected void createThirdStage(boolean firstTime)
	{
		thirdStage = new SqlThirdStage(session, backupSet, thirdStageId,
			eventLog, operationInfo, firstTime, backupOptions, fileStage);
	}

	protected void finishBackup()
	{
		// Sends the SQL end request and stamps the last backup time; a failure is logged, and the
		// local end event fires with endMessage regardless.
		BackupContext session_context = session.getBackupContext();
		String prof_name = session_context.getHostName();
		String userName = session_context.getUserName();

		String backupSetName = backupSet.getBackupName();

		try
		{
			EndBackup.MSSQL endRequest = new EndBackup.MSSQL(prof_name, userName, backupSetName,
				sessionInfo, serverInfo.getInfo(), endMessage, session);

			endRequest.log(eventLog);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			closeContext(session);

		}
		catch (Exception ex)
		{
			eventLog.fireLogErrorEvent(ex.getMessage());
		}
		eventLog.fireLogEndLocalEvent(endMessage);
	}

	@SneakyThrows
	protected void checkModuleEnabled()
	{
		boolean enabled = isModuleEnabled();
		if (!enabled)
		{
			throw new Exception(messages.getMessage("BS_MSSQL_MODULE_NOT_ENABLED"));
		}
	}

	protected boolean isModuleEnabled()
	{
		// The service check runs first, so the settings are read only when the service is up.
		boolean enabled = (session.isServiceAvailable() &&
					session.getServerSettings().isSqlServerEnabled());
		return enabled;
	}

	protected BackupRestorer createRestorer()
		throws IOException
	{
		// The restorer gets the enablement state as read at creation time.
		return new RestorerSqlServer(messages, backupSet, eventLog, tempDir, isModuleEnabled());
	}
}
