package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.backup.RestoreLogWriter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.EncryptKeyDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the restore commands: restores the files a restore file set selects from the backup
 * server to the restore folder ("" restores them to where they were backed up from). It starts the
 * restore job on the server (startRestore), restores each entry the server lists with the task
 * createRestoreTask makes for it, waits for the restore's tasks and ends the restore job
 * (endRestore); the server lists only the files that pass the run's filter (restoreTree of its
 * restore context), if it has one. Everything is reported through the dispatcher; the restore ends
 * with its error message when an error was reported on the way. isRestoreEnabled tells whether a
 * thread has asked the running restore to stop; a restore request is then not sent.
 */
public class RestoreJob implements Runnable
{
	private static volatile boolean stopRequested = false;

	protected final BackupContext context;
	protected final RestoreFileSet fileSet;
	protected final String backupSetRoot;
	protected final String restoreRoot;
	protected final RestoreOptions options;
	protected final EventDispatcher dispatcher;
	protected RestoreContext restoreContext;
	/** Where a VM host of the restore reports to. */
	protected final BackupSetEvent event = new BackupSetEvent();
	/** The restore's texts (its restore context's messages), by the names the VM restores use. */
	protected final ObcRes resource = BackupContext.getResources();
	protected final ObcRes bundle = resource;
	/** The log of the run, open while it runs. */
	protected RestoreLogger jobLogger;

	public RestoreJob(BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot, RestoreOptions options,
		EventDispatcher dispatcher)
	{
		this(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher, null);
	}

	/**
	 * With the dialog the restore asks for the encrypting key of a file no known key opens (without
	 * one such a file is skipped).
	 */
	public RestoreJob(BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot, RestoreOptions options,
		EventDispatcher dispatcher, EncryptKeyDialog keyDialog)
	{
		this(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher, keyDialog, null);
	}

	/**
	 * With the dialog the restore asks whether a file that is already there, changed, is overwritten
	 * (without one such a file stops the restore).
	 */
	public RestoreJob(BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot, RestoreOptions options,
		EventDispatcher dispatcher, EncryptKeyDialog keyDialog, ConfirmDialog confirmDialog)
	{
		this.context = context;
		this.fileSet = fileSet;
		this.backupSetRoot = backupSetRoot;
		this.restoreRoot = restoreRoot;
		this.options = options;
		this.dispatcher = dispatcher;
		// made here, so a subclass may set up the run (its keys, its messages) once constructed
		restoreContext = new RestoreContext(context, fileSet, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()), restoreRoot, false,
			keyDialog, confirmDialog, null, null, dispatcher, false);
		restoreContext.session = this;
	}

	public static boolean isRestoreEnabled()
	{
		return stopRequested;
	}

	/** Whether a thread has asked the running restore (or decrypt) to stop. */
	public static boolean isStopRequested()
	{
		return stopRequested;
	}

	/** The backup set restored from, as the user's profile holds it; null without a profile. */
	public BackupSet getBackupSet()
	{
		return context.getProfile() == null ? null : context.getProfile().getBackupSet(fileSet.getJobName());
	}

	public void run()
	{
		beforeRestore();
		initLogger();
		String restoreName = restoreContext.restoreName;
		String stopKey = restoreContext.stopSuccessKey;
		ErrorWatcher errors = new ErrorWatcher();
		dispatcher.addListener(errors);
		dispatcher.onStarted(restoreName);
		try
		{
			DownloadCommand download = createDownloadCommand();
			// a command that lists the entries itself (from a local copy) starts no restore job on the server
			boolean onServer = !download.isComplete();
			if (onServer)
				new RestoreListCmd(context, fileSet).startRestore(restoreContext, restoreContext.restoreTree, false, false, "", download);
			// a VMware or Hyper-V set restored to where it was backed up from goes back onto its host
			RestoreJob files = this;
			if ("".equals(restoreRoot) && "VMware Virtualization".equals(fileSet.getBackupType()) && !(this instanceof RestoreVMwareCmd))
				files = new RestoreVMwareCmd(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher);
			else if ("".equals(restoreRoot) && "Microsoft Windows Virtualization".equals(fileSet.getBackupType()))
				files = new ClusterVmRestore(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher);
			files.restoreContext = restoreContext;
			files.restoreFiles(download, null, null);
			while (restoreContext.logger.getTaskCount() > 0)
				Thread.sleep(200);
			// the end of the restore job goes to the server as the tasks send it
			if (onServer)
				new FileRestoreTask2(restoreContext, null, null, restoreName).execute();
		}
		catch (RestoreException e)
		{
			stopKey = restoreContext.stopByUserKey;
		}
		catch (Throwable e)
		{
			stopKey = restoreContext.stopErrorKey;
			dispatcher.logError("[RestoreJob.run] " + e.getMessage());
		}
		finally
		{
			restoreContext.logger.shutdown(true);
			if (errors.failed && stopKey == restoreContext.stopSuccessKey)
				stopKey = restoreContext.stopErrorKey;
			dispatcher.onStopped(restoreContext.messages.getMessage(stopKey));
			dispatcher.removeListener(errors);
			jobLogger.close();
		}
	}

	/**
	 * Opens the run's log in the set's restore log folder (LOG_DIR/SET/Restore), named by the
	 * run's start; it writes what the run reports until the run ends.
	 */
	protected void initLogger()
	{
		jobLogger = new RestoreLogger(RestoreLogWriter.getLogDir(fileSet.getJobInfo().getBackupSetId(), context.getLogDir()).getPath(), dispatcher,
			restoreContext.restoreName);
		jobLogger.open();
	}

	/**
	 * Sets the run up (its keys, its messages) before it starts; a decrypt sets its own.
	 */
	protected void beforeRestore()
	{
	}

	/**
	 * Restores each entry the command hands out with the task createRestoreTask makes for it.
	 */
	protected void restoreFiles(DownloadCommand command, String fileFilter, Collection files)
		throws MSVMExpt, RestoreException, IOException, InterruptedException
	{
		for (BackupEntry entry = command.next(); entry != null; entry = command.next())
		{
			if (restoreContext.stopRequested)
				throw new RestoreException(restoreContext.cancelMessage);
			File target = FileRestoreTask2.getRestoreFile(entry.getPath(), backupSetRoot, restoreRoot);
			FileRestoreTask2 task = createRestoreTask(entry, target, restoreContext.restoreName, null, null);
			// a link is made once the task restoring what it points to is done
			task.setAltTarget(null);
			task.restore();
		}
	}

	/**
	 * The command the entries to restore come from; a startRestore reply fills it.
	 */
	protected DownloadCommand createDownloadCommand()
	{
		return new DownloadCommand();
	}

	/**
	 * The task that restores the entry to the target file (of a MAPI mail set, into its mailbox).
	 */
	protected FileRestoreTask2 createRestoreTask(BackupEntry entry, File target, String jobName, BackupFileBdb preIndex,
		BackupFileBdb postIndex)
	{
		// a MAPI mail set's messages go back into their mailboxes
		if ("Microsoft Exchange Mail (MAPI)".equals(fileSet.getBackupType()))
			return new RestoreMapiTask(restoreContext, entry, target, jobName, dispatcher);
		if ("Microsoft Exchange Mail".equals(fileSet.getBackupType()))
			return new LocalFileTask(restoreContext, entry, target, jobName);
		return new FileRestoreTask2(restoreContext, entry, target, jobName, preIndex, postIndex);
	}

	/**
	 * Notes whether an error was reported during the restore.
	 */
	private static class ErrorWatcher extends EventAdapter
	{
		private volatile boolean failed = false;

		public void onError(ListenerEvent event)
		{
			failed = true;
		}
	}
}
