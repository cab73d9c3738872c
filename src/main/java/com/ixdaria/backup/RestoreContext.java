package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupEntry;
import com.ixdaria.encryptedio.DownloadCommand;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileRestoreTask2;
import com.ixdaria.encryptedio.RestoreException;
import com.ixdaria.encryptedio.RestoreJob;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.window.JMultiConfirmDialog;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * What one desktop restore job and its steps share: the job context, the restore set, where and
 * how it restores, the events it reports through, the status it ends with and the stop flag. It
 * runs on its own thread for the length of the job (RestoreFilesTask starts it) until shutdown.
 * Made for a restore of its own (a virtual machine's files, a decrypt), it is that job: run
 * restores the set's files with the restore engine (encryptedio.RestoreJob).
 */
public class RestoreContext implements Runnable
{
	public final String statusOk = "RESTORE_STOP_SUCCESS";
	public final String statusWarning = "RESTORE_STOP_SUCCESS_WITH_WARNING";
	public final String statusError = "RESTORE_STOP_SUCCESS_WITH_ERROR";
	public final String statusCancelled = "RESTORE_STOP_BY_USER";
	public final String statusAborted = "RESTORE_STOP_BY_USER";

	public final JobContext userHome;
	public final RestoreSet restoreSet;
	public final RestoreSet backupSet;
	public final RestoreEvent events;
	public final LocalizedResources resources = new LocalizedResources("ObcCoreRes");
	public final File logDir;
	public final String tempDir;
	public final String restoreMode;
	public final String restoreTime;
	public final RestoreOptions filter;
	public final String encoding;
	public final int selectMode;
	public final DownloadTracker downloadTracker = new DownloadTracker(this);
	public final PathMapper pathMapper = new PathMapper();
	public final Controller controller = new Controller(this);

	public String systemId;
	public String restoreDir;
	public volatile String status;
	public volatile boolean quit = false;
	public boolean verifyChecksum = false;
	public boolean deleteExtraFiles = false;
	public boolean restorePermission = false;
	public boolean skipCollectionInfo = false;
	public int backupSetItemLimit = -1;
	public int backupSetSize = -1;
	public int groupMode = -1;
	public DownloadSet downloadSet;

	private volatile boolean running = true;
	private boolean restoreJob = false;
	protected FileReplaceConfirmHandler replaceConfirm;
	protected JMultiConfirmDialog optionDialog;
	private com.ixdaria.encryptedio.RestoreContext engine;

	public RestoreContext(JobContext jobContext, RestoreSet restoreSet, String systemName, String tempDir,
		String restoreDir, String restoreMode, String restoreTime, RestoreOptions filter, String encoding,
		RestoreEvent events, int selectMode)
	{
		this.userHome = jobContext;
		this.restoreSet = restoreSet;
		this.backupSet = restoreSet;
		this.systemId = systemName;
		this.tempDir = tempDir;
		this.restoreDir = (restoreDir == null ? "" : restoreDir);
		this.restoreMode = restoreMode;
		this.restoreTime = restoreTime;
		this.filter = filter;
		this.encoding = encoding;
		this.events = events;
		this.selectMode = selectMode;
		this.logDir = jobContext.getLogDir();
	}

	public RestoreContext(JobContext jobContext, RestoreSet restoreSet, String restoreId, TempDirOption tempDirOption,
		FileReplaceConfirmHandler replaceConfirm, RestoreEvent events, JMultiConfirmDialog optionDialog)
	{
		this(jobContext, restoreSet, restoreId, restoreSet.getRestoreLocation(), tempDirOption, replaceConfirm, events,
			optionDialog);
	}

	/**
	 * A restore job of its own, into restoreDir.
	 */
	protected RestoreContext(JobContext jobContext, RestoreSet restoreSet, String restoreId, String restoreDir,
		TempDirOption tempDirOption, FileReplaceConfirmHandler replaceConfirm, RestoreEvent events,
		JMultiConfirmDialog optionDialog)
	{
		this(jobContext, restoreSet, restoreId,
			(tempDirOption == null || tempDirOption.isUseDefault() ? "" : tempDirOption.getTempDir()), restoreDir,
			RestoreOptions.LATEST_VERSION, "", new RestoreOptions(), "UTF-8", events, 0);
		this.restoreJob = true;
		this.replaceConfirm = replaceConfirm;
		this.optionDialog = optionDialog;
	}

	/**
	 * In the mode that restores every version a file has in the period, not only the last.
	 */
	public boolean isRestoreAllVersions()
	{
		return RestoreOptions.ALL_VERSIONS.equals(restoreMode);
	}

	/**
	 * The name the job's files are restored under (its start time).
	 */
	public String getJobName()
	{
		return getEngine().restoreName;
	}

	/**
	 * The restore engine's context the job's file restore tasks run in (that of an engine restore
	 * job on the set, which reports to the job's events), made on first use.
	 */
	public synchronized com.ixdaria.encryptedio.RestoreContext getEngine()
	{
		if (engine == null)
		{
			EventDispatcher dispatcher = new EventDispatcher();
			dispatcher.addListener(new RestoreEventRelay(events));
			engine = new EngineJob(this, dispatcher).getEngine();
		}
		return engine;
	}

	/**
	 * Waits for the engine's file restore tasks, ends the restore job on the server where the
	 * files were listed by one, and ends the tasks.
	 */
	public synchronized void closeEngine()
	{
		if (engine == null)
			return;
		try
		{
			while (engine.logger.getTaskCount() > 0)
				Thread.sleep(200);
			if (downloadTracker.isOnServer())
				new FileRestoreTask2(engine, null, null, engine.restoreName).execute();
		}
		catch (IOException e)
		{
			events.error(e.getMessage());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			engine.logger.shutdown(true);
			engine = null;
		}
	}

	public void run()
	{
		if (restoreJob)
		{
			restoreFiles();
			return;
		}
		synchronized (this)
		{
			try
			{
				while (running)
					wait(500L);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Restores the set's selected files with the restore engine into the restore folder ("" to
	 * where they were backed up from), reporting through the job's events.
	 */
	public void restoreFiles()
	{
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.addListener(new RestoreEventRelay(events));
		new RestoreJob(userHome.getBackupContext(), restoreSet, "", restoreDir,
			new com.ixdaria.encryptedio.RestoreOptions(), dispatcher).run();
	}

	public synchronized void shutdown()
	{
		running = false;
		notifyAll();
	}

	/**
	 * Where the restore puts the files: the folder the user picked instead of the restore folder.
	 */
	public static class PathMapper
	{
		private String targetPath;

		public void setTargetPath(String targetPath)
		{
			this.targetPath = targetPath;
		}

		public String getTargetPath()
		{
			return targetPath;
		}
	}

	/**
	 * The downloads of the job's files: load lists the restore set's files with the restore
	 * engine (on the server a restore job is started for them) into the job's queue; the restore
	 * of each file counts itself in and out while it downloads.
	 */
	public static class DownloadTracker
	{
		private final RestoreContext context;
		private boolean onServer = false;
		private int pending = 0;

		DownloadTracker(RestoreContext context)
		{
			this.context = context;
		}

		public void load(RestoreFileQueue queue, String tag)
			throws IOException, InterruptedException, ParserConfigurationException, SAXException, RestoreAbortException
		{
			DownloadCommand download = new DownloadCommand();
			try
			{
				onServer = !download.isComplete();
				if (onServer)
					new RestoreListCmd(context.userHome.getBackupContext(), context.restoreSet)
						.startRestore(context.getEngine(), null, false, false, "", download);
				for (BackupEntry entry = download.next(); entry != null; entry = download.next())
					queue.add(entry);
			}
			catch (RestoreException e)
			{
				throw new RestoreAbortException(e.getMessage());
			}
			finally
			{
				queue.setFinished();
			}
		}

		/**
		 * Whether the files were listed by a restore job on the server, which the job ends.
		 */
		public boolean isOnServer()
		{
			return onServer;
		}

		public synchronized void begin()
		{
			pending++;
		}

		public synchronized void end()
		{
			pending--;
			notifyAll();
		}

		public synchronized int getPendingCount()
		{
			return pending;
		}

		/**
		 * Waits until the files being downloaded are done.
		 */
		public synchronized void flush()
		{
			try
			{
				while (pending > 0)
					wait(500L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The engine's restore job on the set, whose context the job's file restore tasks share.
	 */
	private static class EngineJob extends RestoreJob
	{
		EngineJob(RestoreContext context, EventDispatcher dispatcher)
		{
			super(context.userHome.getBackupContext(), context.restoreSet, "", context.restoreDir,
				new com.ixdaria.encryptedio.RestoreOptions(), dispatcher);
		}

		com.ixdaria.encryptedio.RestoreContext getEngine()
		{
			return restoreContext;
		}
	}

	/**
	 * Stops the job: the queue is not read further and the option thread ends.
	 */
	public static class Controller
	{
		private final RestoreContext context;

		Controller(RestoreContext context)
		{
			this.context = context;
		}

		public void stop(String message)
		{
			context.quit = true;
			context.shutdown();
		}
	}
}
