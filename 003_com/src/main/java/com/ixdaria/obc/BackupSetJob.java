/*
 * Runs one backup set from start to finish. The constructor resolves the set and builds the
 * destination path as the given path, then the server host, then the user id. It turns the date
 * string into a backup time and creates the loggers, the local backup runner, a temp directory and
 * an uploader. run() registers the listener, starts the loggers and calls doBackup, which runs
 * these steps in a fixed order: pre-commands, local backup, post-commands, file collection,
 * extra-file reading, writing, result reporting, index-file creation and archive commit. Most
 * steps return early once the cancelled flag is set through setCancelled. Whatever happens, run's
 * finally reports the uploader's stop status, fires end events, stops the loggers and removes the
 * listener.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

public class BackupSetJob extends BackupTask
{	
	/**
	 * Added to the event source at the start of run and removed in its finally, so it only hears
	 * events from a single run.
	 */
	private EventListener listener = new BackupLogListener2(this);

	private boolean cancelled = false;
	private MysqlBackupScanner collector;

	private Uploader reporter;
	private long backupTime;

	private LocalBackup localBackup;
	
	private File tempDir;

	private SeedLoadLogger fileReader;

	/**
	 * Message key for the stop status. reportResult raises it to a warning or error status before
	 * handing it to the reporter.
	 */
	private String stopStatus = "BS_STOP_SUCCESS";

	/**
	 * Level passed to fireCompletedEvent in stopLogs. reportStatus changes it to "[erro]" or
	 * "[warn]", so reportStatus must run before stopLogs.
	 */
	private String completionLevel = "[info]";

	private String destPath;

	private DatabaseBackupTask2 logger;

	private BackupToLocalLogger dbBackup = null;

	private File sourceDir;

	private LocalScanTree extraFiles;
	private BackupSet backupSet;
	private String backupDate;

	/**
	 * Backup constructors.
	 * @param context the context to be used
	 * @param setId the ID of the backup set to be used
	 * @param date the date when the backup job is run
	 * @param source that triggered the backup job
	 * @param path the backup output path
	 * @param event the event to be used
	 * @throws java.io.IOException
	 */
	public BackupSetJob(BackupContext context, String setId, String date, String source, String path, BackupSetEvent event) throws IOException
	{
		super(context, event);
		
		backupSet = context.getBackupDestination().getBackupSet(setId);
		backupSet.setLocalDestination(path);
		
		destPath = buildPath(context, path);
		
		backupDate = date;
		// Parses the date with the pattern yyyy-MM-dd-HH-mm-ss. If parsing yields null, the backup
		// time falls back to the current clock.
		Date backupDate = DateUtil.parse(this.backupDate, "yyyy-MM-dd-HH-mm-ss");
		backupTime = backupDate == null ? System.currentTimeMillis() : backupDate.getTime();
		fileReader = new SeedLoadLogger(backupSet.getId(), date, context);
		dbBackup = new BackupToLocalLogger(backupSet, this.backupDate, context);

		File logFile = new File(backupSet.getLogPath(), backupSet.getId());

		String host = backupSet.getHost();
		String username = backupSet.getUsername();
		String password = backupSet.getPassword();
		this.localBackup = new LocalBackup(host, username, password, logFile.getAbsolutePath(), backupTime, backupSet, event);

		this.tempDir = getIpcFile(context, backupSet, date);

		this.logger = new DatabaseBackupTask2(backupSet, event, source, true, false);
		this.sourceDir = backupSet.getSourceDirectory();
		// If the set's source directory fails the set's own check, the temp directory is used
		// instead as the tree root for collectFiles and readExtraFiles.
		if (!backupSet.isValidDirectory(this.sourceDir)) {
			this.sourceDir = backupSet.getTempDirectory();
		}
		
		BackupSet bsi = context.getAccountInfo();
		String uid = bsi.getUserId();
		String domain = bsi.getDomain();
		
		UploadInfo ui = new UploadInfo(uid, domain, context);
		// The request is made before the server address and port are read for the uploader on the
		// next line.
		ui.request(event);
		
		this.reporter = new Uploader(context, backupSet, date, this.destPath, event, ui.getServerAddress(), ui.getServerPort(), "F", false);
	}
	
	public final void run()
	{
		this.event.addListener(this.listener);
		try
		{
			startLogs();
			doBackup();
		}
		catch(Throwable throwable)
		{
			event.fireLogErrorEvent(throwable.getMessage());
			return;
		}
		finally
		{
			// The status comes from the reporter, which got this job's stopStatus in reportResult.
			// If reportResult never ran, the reporter's own value is used.
			String finalStatus = reporter.getStopStatus();
			// reportStatus compares the translated text, not the key.
			reportStatus(messages.getMessage(finalStatus));
			fireEndLocal(finalStatus);
			stopLogs();

			this.event.removeListener(this.listener);
		}
	}
	
	private final void doBackup()	throws IOException, InterruptedException
	{
		enableBackupPrivilege2(backupSet);
		
		// Lowers the priority of the current thread for the rest of the run; it is not restored
		// here.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try
		{
			String logMsg = messages.getMessage(BackupContext.getProductInfo().getVersionMessageKey(), LicenseFlags.OS_DESCRIPTION, "5.5.7.4");
			this.event.fireLogInfoEvent(logMsg);
			this.event.fireLogLocalInfoEvent(logMsg);
			BackupLogEvent logEvent = new BackupLogEvent();
			logEvent.key = logMsg;
			logEvent.value = "";
			logEvent.index = -1;
			this.event.fireLogBackupEvent(logEvent);

			// The local-start event is fired before the general start event and is skipped if
			// already cancelled.
			startLocal();
			this.event.fireStartBackupEvent("");

			runPreCommands(backupSet.getPreCommands());
			// Local backup errors are caught inside runLocalBackup. This finally still releases a
			// collector if one exists and always runs the post-commands.
			try
			{
				runLocalBackup();
			}
			finally
			{
				if (this.collector != null)
				{
					this.collector.release();
				}
				
				runPostCommands(backupSet.getPostCommands());
			}

			collectFiles();
			readExtraFiles();
			writeBackup();
			reportResult();
			// Creates the index file for this set and date only if it is missing, before the
			// archive is opened for commit.
			File indexFile = IndexFileLocator.getIndexFile(this.destPath, backupSet.getId(), this.backupDate);
			if (!FileUtil.exists(indexFile)) {
				FileUtil.create(indexFile, true);
			}
			
			// Opens the archive read-write, commits, and always closes it through the same
			// factory, even if commit throws.
			ArchiveAccessor reader = (ArchiveAccessor)BackupContext.archiveFactory.open(this.destPath, backupSet.getId(), backupSet.getName(), "rw", this.event, this.event);
			try {
				reader.commit(0, null);
			} finally {
				BackupContext.archiveFactory.close(reader);
			}
			
			SessionCleaner.saveSetInfo(backupSet, this.destPath);
		}
		finally
		{
			// Deletes the temp directory at the end. This also removes the error and warning
			// marker files that reportResult read.
			if (this.tempDir.exists()) {
				FileUtil.deleteAll(this.tempDir);
			}
		}
	}
	
	private final void runLocalBackup()
	{
		if(this.cancelled)
		{
			return;
		}
		
		try
		{
			// Failures are logged to both the main and local logs and not rethrown, so the later
			// steps still run.
			this.localBackup.backup();
		}
		catch(Exception e)
		{
			this.event.fireLogErrorEvent(e.getMessage());
			this.event.fireLogLocalErrorEvent(e.getMessage());
		}
	}
	
	private final void collectFiles() throws IOException {	
		startFileCollection();
	}

	private final void startFileCollection() throws IOException {
		if(this.cancelled) {
			return;
		}
				
		SftIndexFile baseDir = DirectoryList.createTree(this.sourceDir);		
		this.collector = new MysqlBackupScanner(baseDir, this.context, this.event);
		this.collector.initTree();

		String msg = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");
		this.event.fireLogInfoEvent(msg);
		this.event.fireLogLocalInfoEvent(msg);
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = msg;
		logEvent.value = "";
		logEvent.index = -1;
		this.event.fireLogBackupEvent(logEvent);
		// scan returns the collector to keep, which replaces the one built above. The result is
		// what writeBackup passes on and destroys.
		this.collector = this.collector.scan(backupSet, this.backupTime);
		// Builds the completion line from the start message and the translated completion word.
		String completeMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, messages.getMessage("BS_COMPLETE"));
		this.event.fireLogInfoEvent(completeMsg);
		this.event.fireLogLocalInfoEvent(completeMsg);
		logEvent.key = completeMsg;
		logEvent.value = "";
		logEvent.index = -1;
		this.event.fireLogBackupEvent(logEvent);
	}
		
	private final void reportResult() throws IOException, InterruptedException {		
		if(this.cancelled) {
			return;
		}

		try {
			File errFile = new File(this.tempDir, "error");
			File warnFile = new File(this.tempDir, "warning");
			// The error check comes second, so it wins. If both marker files exist, the status
			// ends as BS_STOP_SUCCESS_WITH_ERROR.
			if(warnFile.exists()) {
				this.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
			}
			
			if (errFile.exists()) {
				this.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
			}
			
			this.reporter.setStopStatus(this.stopStatus);
			// The logger is closed in the finally, so writeBackup, which uses the same logger,
			// must run before this method.
			this.reporter.runBackup(logger, true);
		}
		finally {
			this.logger.close();
		}
	}
 	
	/**
	 * Static package accessors that let other classes in the package reach this job's private
	 * state.
	 */
	static final SeedLoadLogger getFileReader(BackupSetJob job) {
		return job.fileReader;
	}

	static final BackupToLocalLogger getDbBackup(BackupSetJob job) {
		return job.dbBackup;
	}

	private final void startLogs() {
		if (this.fileReader != null) {
			this.fileReader.startLogger();
		}

		if (this.dbBackup != null) {
			this.dbBackup.startLoggerThread();
		}
	}

	private final void stopLogs() {
		if (this.fileReader != null) {
			this.fileReader.stopLogger();
		}

		if (this.dbBackup != null) {
			this.dbBackup.stopLogger();
		}
		
		this.event.fireCompletedEvent(this.completionLevel);
	}

	static final Uploader getReporter(BackupSetJob job) {
		return job.reporter;
	}

	/**
	 * Returns the value it was given. Steps check the flag only at their start, so a step already
	 * running is not stopped.
	 */
	static final boolean setCancelled(BackupSetJob job, boolean cancelled) {
		job.cancelled = cancelled;
		return cancelled;
	}

	/**
	 * Anything that is neither the error text nor the plain success text, including the warning
	 * status, is logged as a warning. Index 100 marks this final entry; the progress lines use -1.
	 */
	private final void reportStatus(String status) {
		if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(status)) {
			this.completionLevel = "[erro]";
			this.event.fireLogErrorEvent(status);
		} else if (messages.getMessage("BS_STOP_SUCCESS").equals(status)) {
			this.event.fireLogInfoEvent(status);
		} else {
			this.completionLevel = "[warn]";
			this.event.fireLogWarnEvent(status);
		}
		
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = status;
		logEvent.value = "";
		logEvent.index = 100;
		this.event.fireLogBackupEvent(logEvent);
	}
	
	/**
	 * Drops everything from the first colon in the server host. For example, with a server host of
	 * name:port, the result is destination/name/userId, joined with the platform separator.
	 */
	public final String buildPath(BackupContext context, String destination) {
		BackupSet backupSet = context.getAccountInfo();
		String backupHostDir = backupSet.getServerHost();
		int i = backupHostDir.indexOf(":");
		if (i != -1) {
			backupHostDir = backupHostDir.substring(0, i);
		}

		return new StringBuffer().append(destination).append(File.separator).append(backupHostDir)
		                         .append(File.separator).append(backupSet.getUserId()).toString();
	}
	
	private final void startLocal() {
		if (this.cancelled) {
			return;
		}

		this.event.fireLogStartLocalEvent("");
	}

	private final void fireEndLocal(String msg) {
		this.event.fireLogEndLocalEvent(msg);
	}
	
	private final void readExtraFiles() throws IOException, InterruptedException
	{		
		if(this.cancelled)
		{
			return;
		}

		SftIndexFile baseDir = LocalScanTree.createTree(this.sourceDir);
		
		this.extraFiles = new LocalScanTree(baseDir, this.event);
		this.extraFiles.initTree();
		
		String msg = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
		this.event.fireLogInfoEvent(msg);
		this.event.fireLogLocalInfoEvent(msg);
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = msg;
		logEvent.value = "";
		logEvent.index = -1;
		this.event.fireLogBackupEvent(logEvent);
		// browse returns the tree to keep, cast back to LocalScanTree. That tree replaces the one
		// initialised above.
		this.extraFiles = (LocalScanTree) this.extraFiles.browse(backupSet, destPath);
		String completeMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, messages.getMessage("BS_COMPLETE"));
		this.event.fireLogInfoEvent(completeMsg);
		this.event.fireLogLocalInfoEvent(completeMsg);
		logEvent.key = completeMsg;
		logEvent.value = "";
		logEvent.index = -1;
		this.event.fireLogBackupEvent(logEvent);	
	}
	
	private final void writeBackup() throws IOException
	{		
		if(this.cancelled)
		{
			return;
		}

		try
		{
			DatabaseBackupTask2 logger2 = this.logger;
			logger2.prepare();

			// Any exception from preparing or writing is only printed. The trees are still
			// destroyed below.
			logger2.writeFiles(this.extraFiles, this.collector);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Both trees must have been built, by collectFiles and readExtraFiles, before this line
		// runs.
		this.collector.destroyTree();
		this.extraFiles.destroyTree();
		
		// Requests garbage collection and finalization right after the trees are destroyed.
		System.gc();
		System.gc();
		System.gc();
		System.runFinalization();
	}
}
