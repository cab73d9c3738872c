/*
 * Runs a Windows system or system-state image backup through UploadBackupTask. The constructor
 * makes a WindowsSystemBackup spool handler for the backup directory and time and a
 * WbadminIpcThread monitor named from the set's type and label. canStart asks that monitor whether
 * this run may begin, and onSkip records why it could not. prepareShadowCopy logs the start,
 * prepares the spool directory and runs SystemBackupSpooler while the monitor runs. It stops the
 * monitor afterwards and throws if a SpoolFailed marker is left. The lister and copy tasks then
 * work on the spooled image.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WindowsSystemBackupSet extends UploadBackupTask {

	private WbadminIpcThread spoolMonitor; // Monitor thread, running while the backup image is spooled
	private WindowsSystemBackup spoolHandler; // Spooling handler
	/**
	 * Parsed from the type argument at construction and handed to the spool handler.
	 */
	private long backupTime;


	public WindowsSystemBackupSet(AppContext appContext, String backupSetId, String type, String hostId, BackupSetEvent eWnd, String privateKey)
			throws WindowsServerBackupException, IOException {
		this(appContext, backupSetId, type, hostId, eWnd, privateKey, false);
	}

	public WindowsSystemBackupSet(AppContext appContext, String backupSetId, String type, String hostId, BackupSetEvent eWnd, String privateKey, boolean isRevoke) throws WindowsServerBackupException, IOException {
		super(appContext, backupSetId, type, hostId, eWnd, privateKey);
		this.spoolHandler = null;

		Date dBackupTime = com.ixdaria.afc.util.DateFormatter.parse(type, "yyyy-MM-dd-HH-mm-ss");
		// The type argument is read as a yyyy-MM-dd-HH-mm-ss timestamp; if it doesn't parse, the
		// current time is used.
		this.backupTime   = dBackupTime == null ? System.currentTimeMillis() : dBackupTime.getTime();

		BackupOptions2 options = new BackupOptions2();
		this.digestHolder = options;

		// Physical backup directory on local
		this.tempFilePath = this.backupSet.getBackupDir();
		// tempFilePath must be set on the line above, since the handler takes the backup directory
		// from it.
		this.spoolHandler = new WindowsSystemBackup(appContext, this.tempFilePath, this.backupTime, this.backupSet);

		// Monitor thread, grouped by the scheduler name
		this.spoolMonitor = new WbadminIpcThread(appContext, getSchedulerName(), eWnd);
	}

	/**
	 * Sets the stop message naming the blocking job and clears the
	 * error and warning markers in the temporary directory.
	 */
	protected void onSkip( String msg )
	{
		// This backupsets cannot be started at this moment.
		if ("".equals(msg))
			stopMessageKey = "Another backup is still running.";

		// The search for [ starts at index 1, so a bracket at index 0 is ignored. E.g. x[agentA]
		// gives indexes 1 and 8 and the name agentA, while [A][B] gives 3 and 5 and the name B.
		int iStartBracketIdx = msg.indexOf("[", 1);
		int iEndBracketIdx = msg.lastIndexOf("]");
		// No bracket pair, or a [ not before the last ], yields UNKNOWN.
		String sOtherAgent   = iStartBracketIdx == -1 ? "UNKNOWN" :
								iEndBracketIdx  == -1 ? "UNKNOWN" :
								(iStartBracketIdx >= iEndBracketIdx ? "UNKNOWN" : msg.substring(iStartBracketIdx + 1, iEndBracketIdx));
		if (!"".equals(msg))
			stopMessageKey = resource.getMessage("BS_BLOCKED_BY_ANOTHER", sOtherAgent);

		// Either marker found in the temporary directory is deleted and then the whole directory
		// is removed.
		File fError = new File(tempDir, "error");
		File fWarning = new File(tempDir, "warning");

		if (fWarning.exists())
		{
			fWarning.delete();
			if (tempDir.exists())
				FileOps.deleteDir(tempDir);
		}
		if (fError.exists())
		{
			fError.delete();
			if (tempDir.exists())
				FileOps.deleteDir(tempDir);
		}
	}


	/************************************************************************
	 *
	 *  Abstract method implementación (Overwirte)
	 *
	 ************************************************************************/

	protected void beforeBackup()
	{
		// Static initialization keyed by the set and event, run only when a spool handler exists.
		if (this.spoolHandler != null)
			WindowsSystemBackup.initialize(this.backupSet, this.event);
	}


	protected void createFileTask()
	{
		// The delta task casts this ClassRegistry back, so the two must stay the same type.
		this.fileTask = new ClassRegistry (this.event, this.backupSet,
				this.destination, this.pool, this.digestHolder,
				this.context, this.tempPath);
	}

	protected void createDeltaTask(boolean quiet)
			throws IOException, ParserConfigurationException, SAXException
	{
		localCopier = new SystemBackupFileBackup(this.context, this.backupSet, this.vaultTask,
				this.event, (ClassRegistry) this.fileTask);
	}

	protected void sendStartCommand()
	{
		if( cancelled ) return;

		try
		{
			BackupSetConnection conn = this.context.getConnection();
			String host      = conn.getHost();
			String userName  = conn.getUser();
			// Success means the first reply line is exactly the OK reply; any other reply or
			// failure ends in an interrupted-by-system event, not an exception.
			InputStream backupStartCmdInputStream = new BackupStartCommand(host, userName, backupSet.getName(),
					this.destination, super.getUploadMode(),
					this.digestHolder.getDigest(),
					this.context)
					.execute();
			BufferedReader backupStartCmdReader = new BufferedReader(new InputStreamReader(backupStartCmdInputStream));
			String backupStartCmdStatus;
			try
			{
				backupStartCmdStatus = backupStartCmdReader.readLine();
			}
			finally
			{
				backupStartCmdReader.close();
			}

			if( !"<Reply><OK/></Reply>".equals(backupStartCmdStatus) )
			{
				throw new Exception(backupStartCmdStatus);
			}
		}
		catch(Exception e)
		{
			String errMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(errMsg);
		}
	}

	protected void completeBackupSet()
	{
		BackupSetOptions opts = this.context.getOptions();
		String host           = opts.getHost();
		String userName       = opts.getUser();
		String backupSetName  = backupSet.getName();

		try
		{
			new SystemBackupEndCommand(host, userName, backupSetName,
					this.destination,
					this.digestHolder.getDigest(), this.stopMessageKey, this.context)
					.execute(this.event);

			// End time and output file are set only if the end command succeeds; the local end
			// event is fired either way.
			backupSet.setEndTime(System.currentTimeMillis());
			prepareOutputFile(this.context);
		}
		catch(Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}
		event.fireLogEndLocalEvent(this.stopMessageKey);
	}

	/**
	 * Logs the start of the backup and spools the system backup image.
	 */
	protected void prepareShadowCopy() throws InterruptedIOException
	{
		// The calling thread keeps minimum priority for the rest of the run.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String prodName = AppConfig.productName;
		String pltName  = AppConfig.getPlatform();
		String prodStr  = new StringBuffer().append(prodName).append(" (")
				.append(pltName).append(")").toString();

		// Log the product version
		String msgKey = AppContext.getInstance().getVersionKey();
		String verStr = resource.getMessage(msgKey, prodStr, "6.3.0.0");
		event.fireLogInfoEvent(verStr);
		com.ixdaria.afc.event.BackupLogEvent backupLogEvent2= new com.ixdaria.afc.event.BackupLogEvent();
		backupLogEvent2.message= verStr;
		backupLogEvent2.detail= "";
		backupLogEvent2.level= -1;
		event.fireLogBackupEvent(backupLogEvent2);
		event.fireLogServerInfoEvent(verStr);
		event.fireLogLocalInfoEvent(verStr);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");

		// Prepare the spool directory
		prepareSpool(this.backupSet.getSpoolDir());

		verStr = resource.getMessage("BS_MSWIN_SYSTEM_BACKUP_START_SPOOL");
		event.fireLogInfoEvent(verStr);
		com.ixdaria.afc.event.BackupLogEvent backupLogEvent3 = new com.ixdaria.afc.event.BackupLogEvent();
		backupLogEvent3.message = verStr;
		backupLogEvent3.detail = "";
		backupLogEvent3.level = -1;
		event.fireLogBackupEvent(backupLogEvent3);
		event.fireLogServerInfoEvent(verStr);

		// Keep the monitor running while spooling
		this.spoolMonitor.start();

		try{
			SystemBackupSpooler spooler = new SystemBackupSpooler(this.spoolHandler,
					this.context,
					this.backupSet.getName(),
					this.destination,
					this.fileType,
					this.event);
			// run is called directly, so spooling finishes on this thread before the marker is
			// checked.
			spooler.run();

			// A SpoolFailed marker in the temporary directory means no image was produced; the
			// marker is deleted before throwing.
			File spoolFailed = new File(tempDir, "SpoolFailed");
			if (spoolFailed.exists())
			{
				spoolFailed.delete();
				// For any other set type verStr keeps the start-spool message.
				if ("Microsoft Windows System Backup".equals(backupSet.getType()))
					verStr = resource.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED");
				else
				if	("System State".equals(backupSet.getType()))
					verStr = resource.getMessage("BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED");

				throw new InterruptedIOException(verStr);
			}
		}
		finally{
			// The monitor is shut down whether spooling succeeded, failed or threw.
			this.spoolMonitor.shutdown();
		}
	}

	protected void createLocalCopyTask(boolean quiet)
			throws IOException, ParserConfigurationException, SAXException
	{
		this.copyTask = new FlaggedFileBackup(
				this.context, this.backupSet, this.localScan,
				this.event, quiet, this.offsite, this.readTask);
	}

	protected String getSchedulerName()
	{
		// Scheduler name is built from the backup set type and label
		StringBuffer buf = new StringBuffer();
		// E.g. type System State with label Daily gives [System State][Daily].
		buf.append("[").append(this.backupSet.getType()).append("]");
		buf.append("[").append(this.backupSet.getLabel()).append("]");

		return buf.toString();
	}

	protected void onInit()
	{
		try
		{
			if( !isRollForward() )
				throw new Exception(this.resource.getMessage("BS_MSWIN_SYSTEM_MODULE_NOT_ENABLED"));
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/*
	 * Returns <code>false</code> for a Windows System Backup set when
	 * that module is not enabled; otherwise returns <code>true</code>.
	 */
	protected boolean isRollForward()
	{
		// Only this type depends on an option; every other type returns true.
		if(("Microsoft Windows System Backup".equals(this.backupSet.getType())))
		{
			BackupSetOptions options = this.context.getOptions();

			if (!options.isWinSystemEnabled())
				return false;
		}

		return true;
	}

	/**
	 * Checks with the spool monitor whether this backup may start.
	 */
	protected boolean canStart(BackupSetVersion version)
	{
		// Whether the run may start is decided by the spool monitor together with the version.
		return canStartWith(this.spoolMonitor, version);
	}

	/**
	 * Creates the backup source.
	 */
	protected BackupSource initTasks() throws IOException
	{
		// The lister also gets the spool handler that produced the image.
		return new Mssvr08NodeLister(this.resource, this.backupSet,
				this.event, this.startTime, this.isRollForward(), this.spoolHandler);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// T is inferred as RuntimeException at the call site, so onInit's checked Exception is
		// rethrown without a throws clause.
		throw (T) t;
	}
}
