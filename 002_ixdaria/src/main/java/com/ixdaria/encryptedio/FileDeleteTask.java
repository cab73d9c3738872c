package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.VmMetaFile;
import com.ixdaria.vmhost.BackupFileInfo;
import com.ixdaria.vmhost.FileDeletionScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Runs a delete command and reports the deleted entries to a progress listener.
 *
 */
public class FileDeleteTask implements Runnable
{
	private final static ObcRes messages = BackupContext.getResource();

	private final static String debugProperty = System.getProperty("com.ixdaria.obc.core.action.DeleteLocalBackupFileCmd.debug");

	/**
	 * Debug output is on only when the property is "true" in any case. An absent property gives
	 * false.
	 */
	private final static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	private static Comparator entryComparator = new EntryTimeComparator();

	private EventListener itemListener = new DeleteItemListener(this); // The listener added to the progress listener

	private EventListener stopListener = new DeleteStopListener(this); // The listener added to the event source

	private final static Comparator pathComparator = new PathComparator();

	private boolean stopped = false; // The flag for delete stop

	private EventDispatcher progressListener; // The listener to progress event

	private SignalGate throttle; // The signal gate to control the flow

	/**
	 * Index of the next unreported item in remoteItems. This relies on the lists only growing
	 * between batches.
	 */
	private int doneCount = 0; // The number of reported entries of remoteItems

	private int doneLocalCount = 0; // The number of reported entries of localItems

	private ArrayList remoteItems = new ArrayList();

	private ArrayList localItems = new ArrayList();

	private BackupFileRemover deleteJob; // The delete job

	private DeleteTask deleteTask; // The delete task

	private DeleteLog logWriter; // The delete log

	private String resultMessage = messages.getMessage("RS_DELETE_STOP_SUCCESS");

	private VmMetaFile backupFile = null;

	private EventHandler eventSource = new EventHandler();

	/**
	 * Constructs a file delete task with the required parameters.
	 */
	public FileDeleteTask(BackupContext context, String logFolder, String logFile, String logPath, EventDispatcher listener)
	{
		progressListener = listener;

		logWriter = new DeleteLog(logFile, logPath, context);

		deleteTask = new DeleteTask(this, context, logFolder, logFile, listener);
	}

	/**
	 * Only deleteJob is set here, so deleteTask stays null.
	 */
	public FileDeleteTask(BackupContext context, RestoreFileSet req, DecryptOptions options, String logFile, EventDispatcher listener) throws ConfigException, DeleteSetupException, InterruptedException
	{
		progressListener = listener;

		ClientCredentials cc = context.getCredentials();
		String accountId = cc.getLoginName();
		String password = cc.getPassword();
		String backupPath = new File(req.getJobPath()).getParent();
		String backupSetName = req.getJobName();
		String jobName = req.getBackupJob();
		List entries = req.getIncludedFiles();
		List subEntries = req.getExcludedFiles();

		List entryList = new ArrayList();
		List subEntryList = new ArrayList();

		for (int i = 0; i < entries.size(); i++)
		{
			FileEntry fileEntry = (FileEntry) entries.get(i);
			// Fields are concatenated without a separator to form the match key.
			String key = fileEntry.getFullPath() + fileEntry.getBackupJob() + fileEntry.getInBackupJob() + fileEntry.getType();
			entryList.add(key);
		}

		for (int i = 0; i < subEntries.size(); i++)
		{
			FileEntry fileEntry = (FileEntry) subEntries.get(i);
			String key = fileEntry.getFullPath() + fileEntry.getBackupJob() + fileEntry.getInBackupJob() + fileEntry.getType();
			subEntryList.add(key);
		}

		String dateComparison = "";
		String date1 = "";
		String date2 = "";
		String regexFilter = "";
		// Without options the date and filter fields stay empty. The comparison is "F" only when
		// options are given.
		if (options != null)
		{
			dateComparison = "F";
			date1 = options.getPattern();
			date2 = options.getMatchType();
			regexFilter = options.getMatchTarget();
		}

		String recycle = req.getBackupType();

		Locale locale = LocaleUtil.getLocale(context.getSettings().getLanguage());

		String newPath =  new File(req.getJobPath()).getParent() ;
		backupFile = (VmMetaFile) BackupContext.fileFactory.create(newPath, req.getJobName(), req.getName(), "rw", eventSource);

		boolean created = false;
		try
		{
			FileDeletionScanner params = new FileDeletionScanner(accountId, password, backupPath, backupSetName, jobName, entryList, subEntryList, dateComparison, date1, date2, regexFilter, locale, recycle, null, null, null, null, backupFile, null, null, null);

			BackupSetEntry2 rootEntry = DecryptListCmd.findBackupFolder(context, req.getJobPath(), backupSetName);

			deleteJob = new BackupFileRemover(params, rootEntry.getName());
			created = true;
		}
		finally
		{
			if (!created && backupFile != null)
			{
				try
				{
					BackupContext.fileFactory.close(backupFile);
				}
				catch (Exception e)
				{
					if (debugEnabled)
						e.printStackTrace();
				}
			}
		}

		logWriter = new DeleteLog(backupSetName, logFile, context);
	}

	public void run()
	{
		execute();
	}

	/**
	 * Opens the log, registers listeners, then polls. The finally block always reports the result,
	 * removes both listeners and calls onDone.
	 */
	protected void execute()
	{
		logWriter.open(); // Open the delete log

		progressListener.addListener(itemListener);

		eventSource.addListener(stopListener);

		try
		{
			resetCounters();
			if (!startCommand()) return; // If the delete job was not started successfully, then return
			throttle = new SignalGate();
			// The first wait lasts up to 5 s, and later ones up to 2 s. stop() signals to wake the
			// wait early.
			throttle.awaitSignal(5 * 1000);
			while (!stopped) // If the task not yet stopped, process the delete items and wait
			{
				try
				{
					processBatch();
				}
				catch (Exception e)
				{
					if (debugEnabled)
						e.printStackTrace();
				}

				throttle.awaitSignal(2 * 1000);
			}
		}
		catch (Exception e)
		{
			if (debugEnabled) e.printStackTrace();
			resultMessage = messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
		}
		finally
		{
			try
			{
				if (backupFile != null)
				{
					BackupContext.fileFactory.close(backupFile);
				}
			}
			catch (Exception e)
			{
				if (debugEnabled)
					e.printStackTrace();
			}
			reportResult(resultMessage); // Report the delete result
			logWriter.close(); // Close the delete log
			eventSource.removeListener(stopListener);
			progressListener.removeListener(itemListener); // Remove the listener after delete process
			progressListener.onDone(""); // notify the listener that the delete command is done
		}
	}

	private boolean startCommand()
	{
		String step = messages.getMessage("RS_DELETE_CMD_START_MSG");

		progressListener.onSessionChanged(step);
		progressListener.onAttribute(step, "");

		if (deleteJob != null)
		{
			deleteJob.start();
		}

		if (deleteTask != null)
		{
			// Runs on this thread, so the task finishes before polling begins.
			deleteTask.run();
		}
		return true;
	}

	private void processBatch()
	{
		if (deleteJob != null)
		{
			remoteItems = deleteJob.getFiles(); // Get the current entry lists from delete job
			localItems = deleteJob.getDirs();
		}

		// Only one of deleteJob and deleteTask is ever set by the constructors, so these lists do
		// not overwrite each other.
		if (deleteTask != null)
		{
			remoteItems = deleteTask.getFiles(); // Get the current entry lists from delete task
			localItems = deleteTask.getDirs();
		}

		ArrayList list = new ArrayList();

		while (doneCount < remoteItems.size()) // Get the unreported delete entries
		{
			BackupFileInfo entry = (BackupFileInfo) remoteItems.get(doneCount);
			list.add(new DeleteFileEntry(entry.getId(), entry.getName(), entry.getType(), entry.getBackupJob(), entry.getFullPath(), "", false));
			doneCount++;
		}

		while (doneLocalCount < localItems.size())
		{
			BackupFileInfo entry = (BackupFileInfo) localItems.get(doneLocalCount);
			list.add(new DeleteFileEntry(entry.getId(), entry.getName(), entry.getType(), entry.getBackupJob(), entry.getFullPath(), "", true));
			doneLocalCount++;
		}

		// Sorted only within this batch, and earlier batches are already reported.
		Collections.sort(list, entryComparator); // Sort the delete entries by the entry time

		for (int i = 0; i < list.size(); i++) // Report new delete progress
		{
			DeleteFileEntry delEntry = (DeleteFileEntry) list.get(i);
			if (delEntry.isFlagged() == true)
			{
				progressListener.onAlert(delEntry);
			}
			else
			{
				progressListener.onSessionChanged(delEntry);
			}
		}

		if (deleteJob != null)
		{
			// Checked after reporting, so the final batch is reported before the loop ends.
			if (deleteJob.isReady()) // If the job is finished, quit the loop
			{
				stopped = true;
			}
		}

		if (deleteTask != null)
		{
			if (deleteTask.isDone()) // If the task is finished, quit the loop
			{
				stopped = true;
			}
		}
	}

	private void resetCounters()
	{
		remoteItems.clear();
		localItems.clear();
		doneCount = 0;
		doneLocalCount = 0;
	}

	/**
	 * Changes the result to stopped-by-user, and the signal wakes the waiting loop so it sees
	 * stopped.
	 */
	public void stop()
	{
		if (deleteJob != null) // Interrupt the delete job thread
		{
			deleteJob.interrupt();
			deleteJob.setBusy(true);
		}
		resultMessage = messages.getMessage("RS_DELETE_STOP_BY_USER");
		stopped = true; // To stop this handler if necessary.
		if (throttle != null)
			throttle.signal(); // Signal the flow to allow the stopped thread to quit
	}

	private void reportResult(String resultMessage)
	{
		// Only the with-error result is raised as an alert.
		if (messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR").equals(resultMessage))
			progressListener.onAlert(resultMessage);
		else
			progressListener.onSessionChanged(resultMessage);

		progressListener.onAttribute(resultMessage, "");
	}

	// accessors used by the listener and task classes

	static ObcRes getMessages()
	{
		return messages;
	}

	static EventDispatcher getProgressListener(FileDeleteTask task)
	{
		return task.progressListener;
	}

	static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	static DeleteLog getLogWriter(FileDeleteTask task)
	{
		return task.logWriter;
	}

	/**
	 * Returns the message so callers can use it in the same expression.
	 */
	static String setResultMessage(FileDeleteTask task, String message)
	{
		task.resultMessage = message;
		return message;
	}

	static EventListener getStopListener(FileDeleteTask task)
	{
		return task.stopListener;
	}

	static EventHandler getEventSource(FileDeleteTask task)
	{
		return task.eventSource;
	}

}
