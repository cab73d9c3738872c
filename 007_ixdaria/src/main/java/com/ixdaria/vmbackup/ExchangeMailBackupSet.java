/*
 * Backs up mailbox and public-folder data through a MAPI backup manager by plugging mail-specific
 * stages into the BackupSetBase lifecycle. The constructor loads all public folders on the
 * manager, then builds a quota scanner over that same manager. Both objects go to the first,
 * second, third and file stages, and the restorer also gets the manager. The second stage is built
 * in prepareBackup and the third in logInactiveDatabases, so those hooks decide when the stages
 * exist. Database and public-folder names from the manager pass the set's inclusion rules before
 * they are logged or sent.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.BackupSession;
import com.ixdaria.obc.core.bset.file.FileBackupContext;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.RpcParams;
import lombok.SneakyThrows;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This subclass of BackupSetBase implements methods specific to backup Microsoft
 * Exchange Mail using MAPI APIs.
 */

public class ExchangeMailBackupSet
	extends BackupSetBase
{
	/**
	 * Quota scanner over the same MAPI manager, shared by all four stages built here and read by
	 * prepareBackup for the quota check.
	 */
	private ExchangeUserQuotaScanner publicFolderTracker;
	private MAPIExMessageBackupManager mapiManager;

	public ExchangeMailBackupSet(
		BackupSession session,
		QuotaItem item,
		String backupId,
		BackupSetEvent event,
		String tempDir,
		MAPIExMessageBackupManager mapiManager)
		throws ServerException, QuotaException, IOException, InterruptedException
	{
		super(session, item, backupId, "FILE", event, tempDir);

		this.mapiManager = mapiManager;
		// Public folders are loaded here, before the scanner below is built from the same manager.
		this.mapiManager.loadAllPublicFolders();

		publicFolderTracker = new ExchangeUserQuotaScanner(this.session, item, mapiManager);
	}

	protected void createFirstStage()
	{
		firstStage = new MailFirstStage(eventLog, backupSet, sessionInfo, fileSetInfo,
					session, "F", mapiManager, publicFolderTracker);

	}

	protected void createSecondStage(boolean firstTime)
	{
		secondStage = new MailSecondStage(session, backupSet, secondStageId,
					eventLog, (MailFirstStage) firstStage, mapiManager, publicFolderTracker);
	}

	protected void createThirdStage(boolean firstTime)
	{
		thirdStage = new MailThirdStage(session, backupSet, thirdStageId, eventLog,
					backupOptions, (MailFileStage) fileStage, mapiManager, publicFolderTracker);
	}

	protected void finishBackup()
	{
		// Builds the end request from the session's host and user names and the set name, logs it,
		// then stamps the last backup time and closes the context; a failure in any of these is
		// logged as an error, and the local end event still fires with endMessage.
		BackupContext session_context = session.getBackupContext();
		String prof_name = session_context.getHostName();
		String userName = session_context.getUserName();

		String backupSetName = backupSet.getBackupName();

		try
		{
			EndBackup.MSExchangeMail endRequest = new EndBackup.MSExchangeMail(
						prof_name, userName, backupSetName,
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

	// Mail-specific
	protected void prepareBackup()
	{
		createSecondStage(backupSet.isFirstBackup());
		// Over quota when remaining count minus user entries is negative, e.g. remaining 3 with 5
		// user entries gives -2.
		if (publicFolderTracker.getRemainingCount() - publicFolderTracker.getUserEntries().size() < 0)
		{
			if (quotaNotified)
			{
				String me = messages.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", backupSet.getName());
				eventLog.fireLogErrorEvent(me);

				// Clearing the flag makes the error appear once; later calls skip it until the
				// flag is set again.
				quotaNotified = false;
			}
		}
	}

	protected void logInactiveDatabases()
	{
		// Each inactive database, unknown-status database and inactive public folder that the set
		// includes gets one info line, and both database cases use the same message key.
		String message = null;
		// mail
		ArrayList<String> databaseList = filterAccessibleNames(
			this.mapiManager.getNonActiveDatabases());
		for (String one : databaseList)
		{
			//#ShowMessage
			message = messages.getMessage("DATABASE_NOT_ACTIVE", one, SystemConfig.getAppName());
			eventLog.fireLogInfoEvent(message);
		}

		databaseList = filterAccessibleNames(mapiManager.getUnknownStatusDatabases());
		for (String one : databaseList)
		{
			//#ShowMessage
			message = messages.getMessage("DATABASE_NOT_ACTIVE", one, SystemConfig.getAppName());
			eventLog.fireLogInfoEvent(message);
		}

		ArrayList<String> publicFolderList = filterAccessibleNames(
			this.mapiManager.getNonActivePublicFolder());
		for (String one : publicFolderList)
		{
			//#ShowMessage
			message = messages.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", one, SystemConfig.getAppName());
			eventLog.fireLogInfoEvent(message);
		}

		// The third stage is only created after the logging, with the full-backup flag passed as
		// firstTime.
		createThirdStage(backupSet.isFullBackup());
	}

	protected void runBackup()
		throws IOException, InterruptedException, SQLException
	{
		// When skipBackup is set the base run is skipped entirely.
		if (skipBackup)
		{
			return;
		}
		super.runBackup();
	}

	protected void runPostProcess()
	{
		postProcess();
	}


	protected void createFileStage(FileBackupContext context)
	{
		fileStage = new MailFileStage(context, session, backupSet, sessionInfo, eventLog,
					"F", true, mapiManager, publicFolderTracker);
	}

	@SneakyThrows
	protected void checkModuleEnabled()
	{
		// SneakyThrows lets this checked Exception escape without a throws clause.
		if (!isModuleEnabled())
		{
			throw new Exception(messages.getMessage("BS_MSMAIL_MODULE_NOT_ENABLED"));
		}
	}

	protected boolean isModuleEnabled()
	{
		// The && skips reading the server settings when the service is unavailable.
		boolean enabled = (session.isServiceAvailable() &&
					session.getServerSettings().isMailEnabled());
		return enabled;
	}

	protected BackupRestorer createRestorer()
		throws IOException
	{
		return new RestorerMailbox(messages, backupSet, eventLog, tempDir, isModuleEnabled(), mapiManager);
	}

	public void cleanup()
	{
		try
		{
			// The interrupt flag is cleared even when the base cleanup throws, so the shared
			// manager is not left interrupted.
			super.cleanup();
		}
		finally
		{
			// Clear the interrupt flag of the MAPI backup manager.
			mapiManager.setInterrupt(false);
		}
	}

	protected void addDagInfo(RpcParams request)
	{
		// Only DAG sets add the active database and public folder names, after the inclusion
		// filter, to the request; other types leave it unchanged.
		if ("DAG".equals(backupSet.getBackupType()))
		{
			// get the active database names
			request.put("DATABASE_NAMES",
				filterAccessibleNames(mapiManager.getActiveDatabases()));
			// get the active public folder names
			request.put("PUBLIC_FOLDER_NAMES",
				filterAccessibleNames(mapiManager.getActivePublicFolder()));
			if (debugMode)
			{
				//Debug only
				// get the inactive database names
				eventLog.fireLogInfoEvent("DATABASE_NAMES (inactive): " +
					filterAccessibleNames(mapiManager.getNonActiveDatabases()));
				// get the unknown status database names
				eventLog.fireLogInfoEvent("DATABASE_NAMES (unknown status): " +
					filterAccessibleNames(mapiManager.getUnknownStatusDatabases()));
				// get the inactive public folder names
				eventLog.fireLogInfoEvent("PUBLIC_FOLDER_NAMES (inactive): " +
					filterAccessibleNames(mapiManager.getNonActivePublicFolder()));
			}
		}
	}

	/**
	 * Keeps the names the set includes, in input order; an empty input gives an empty list, and a
	 * non-String element throws ClassCastException.
	 */
	private ArrayList filterAccessibleNames(ArrayList names)
	{
		ArrayList list = new ArrayList();
		Iterator it = names.iterator();
		while (it.hasNext())
		{
			String name = (String) it.next();
			if (backupSet.isIncluded(name))
			{
				list.add(name);
			}
		}

		return list;
	}
}
