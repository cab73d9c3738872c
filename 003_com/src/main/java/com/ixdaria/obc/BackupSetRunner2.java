package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

/**
 * <p>Runs a backup of a backup set.</p>
 */
public class BackupSetRunner2 extends BackupTask
{
    /* Field of BackupSet. The backup set being run */
    private BackupSet backupSet;
    /* Field of String. Time of the backup session */
    private String backupTime;
    /* Field of String. Version of the backup session */
    private String version;
    /* Field of LocalFileScanner. Collects the local files */
    private LocalFileScanner collector;
    /* Field of DeletedFilesTask. Holds the status of the backup */
    private DeletedFilesTask statusReporter;
    /* Field of long. Milli seconds of the backup time */
    private long backupTimeMillis;
    /* Field of MswinSystemBackup. Spools the system backup */
    private MswinSystemBackup spool;
    /* Field of long. Deadline passed to the spool */
    private long spoolDeadline;
    /* Field of SeedLoadLogger. Stopped when the run finishes */
    private SeedLoadLogger spoolCache;
    /* Field of File. Working directory of the spool */
    private File spoolDir;
    /* Field of BackupToLocalLogger. Started before and stopped after the backup */
    private BackupToLocalLogger fileSource;
    /* Field of SeedLoadLogger. Started before the backup */
    private SeedLoadLogger fileCollector;
    /* Field of File. Directory the file trees are built from */
    private File sourceDir;
    /* Field of LocalFileTree. File tree of the extra local files */
    private LocalFileTree fileList;
    /* Field of ExcludedBackupSetTask. Processes the collected file trees */
    private ExcludedBackupSetTask archiver;
    /* Field of String. Log prefix */
    private String logPrefix;
    /* Field of String. Status key of the backup session */
    private String statusKey;
    /* Field of boolean. Whether the backup was cancelled */
    private boolean cancelled;
    /* Field of String. Destination path of the backup */
    private String backupDestPath;
    private EventListener listener;

    /**
     * Creates a new BackupSetRunner2 object.
     *
     * @param context backup context
     * @param szBackupSetID backup set ID
     * @param szTime backup time of the backup set
     * @param szVersion version of the backup set
     * @param szDestination destination path of the backup
     * @param event an implementation of a <code>BackupSetEvent</code>
     * @throws Windows2008Exception if the backup set cannot be prepared
     * @throws IOException error occur on preparing the backup destination
     */
    public BackupSetRunner2(BackupContext context, String szBackupSetID, String szTime, String szVersion, String szDestination, BackupSetEvent event)
      throws Windows2008Exception, IOException
    {
        super(context, event);
        // The listener is added in run and removed in its finally block, so it never stays on the
        // event after a run.
        listener = new BackupSetRunner2Listener(this);
        // This is the default outcome. finishStatus replaces it with the warning or error key when
        // marker files are found.
        statusKey = "BS_STOP_SUCCESS";
        logPrefix = "[info]";
        cancelled = false;
        backupSet = context.getBackupSetManager().getBackupSet(szBackupSetID);
        backupSet.setDestinationPath(szDestination);
        backupTime = szTime;
        version = szVersion;
        Date date = DateUtil.parseDate(szTime, "yyyy-MM-dd-HH-mm-ss");
        // If the time string does not parse as yyyy-MM-dd-HH-mm-ss, the current time is used
        // instead.
        backupTimeMillis = (date == null) ? System.currentTimeMillis() : date.getTime();
        // This must be set before statusReporter is built below, which receives it.
        backupDestPath = buildBackupPath(context, szDestination);
        fileCollector = new SeedLoadLogger(backupSet.getId(), szTime, context);
        fileSource = new BackupToLocalLogger(backupSet, szTime, context);
        spool = new MswinSystemBackup(context, backupTimeMillis, backupSet);
        spoolDir = getIpcFile(context, backupSet, szTime);
        archiver = new ExcludedBackupSetTask(backupSet, event, true, false);
        sourceDir = backupSet.getWorkingDir();
        if (!backupSet.isUsableDir(sourceDir))
        {
            // Falls back to the default working directory when the configured one is not usable.
            sourceDir = backupSet.getDefaultWorkingDir();
        }
        RemoteFileEntry fileEntry = context.getRemoteEntry();
        String szRemoteUserID = fileEntry.getUserId();
        String szRemoteHostID = fileEntry.getHostId();
        FileSetResolver filer = new FileSetResolver(szRemoteUserID, szRemoteHostID, context);
        // The resolver must run before its included and excluded file lists are read.
        filer.resolve(event);
        statusReporter = new DeletedFilesTask(context, backupSet, szTime, backupDestPath, event, filer.getIncludedFiles(), filer.getExcludedFiles(), "F", false);
    }

    public final void run()
    {
        event.addListener(listener);
        try
        {
            startSources();
            performBackup();
        }
        catch (Throwable throwable)
        {
            // Any Throwable, including Errors, is only logged here. The reported status comes from
            // statusReporter, not from the exception.
            event.fireLogErrorEvent(throwable.getMessage());
        }
        finally
        {
            // This is the status set during performBackup, or the reporter's own value if no
            // status was set.
            String status = statusReporter.getStatus();
            // logFinalStatus compares localized text, so it needs the message rather than the raw
            // key. It must run before finalizeRun, which reads the logPrefix it sets.
            logFinalStatus(messages.getMessage(status));
            logEndLocal(status);
            finalizeRun();
            event.removeListener(listener);
        }
    }

    /**
     * Executes the backup.
     *
     * @throws IOException if the backup fails
     * @throws InterruptedException while thread sleep
     */
    private final void performBackup()
            throws IOException, InterruptedException
    {
        String key = null;

        enableBackupPrivilege2(backupSet);

        //Set the priority of the backup thread to minimum
        Thread currentThread = Thread.currentThread();
        // The lowered priority is not reset, so the thread keeps it after run returns.
        currentThread.setPriority(Thread.MIN_PRIORITY);
        try
        {
            // log backup start
            key = messages.getMessage(BackupContext.getAppInfo().getStartBackupMessageKey()
                                      , SystemEnvironment.OS_DESCRIPTION
                                      , "5.5.7.4");

            event.fireLogInfoEvent(key);
            event.fireLogLocalInfoEvent(key);

            BackupLogEvent logEvent = new BackupLogEvent();

            logEvent.key = key;
            logEvent.value = "";
            logEvent.index = -1;

            event.fireLogBackupEvent(logEvent);
            event.fireStartBackupEvent("");

            // Record the start of the local backup
            logStartLocal();
            // Pre-commands run inside the try, so post-commands still run if they throw.
            runPreCommands(backupSet.getPreCommands());

            // backup system state block
            key = messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_START_SPOOL");

            event.fireLogInfoEvent(key);
            logEvent = new BackupLogEvent();

            logEvent.key = key;
            logEvent.value = "";
            logEvent.index = -1;

            event.fireLogBackupEvent(logEvent);
            event.fireLogServerInfoEvent(key);

            BackupJobRunnable runnable = new BackupJobRunnable(spool
                                              , context, backupSet.getId()
                                              , backupTime, version, event);

            // Runs synchronously on this thread, so spooling is finished before the failure marker
            // is checked.
            runnable.run();

            // stop the backup if spooling failed
            File failedFile = new File(spoolDir, "SpoolFailed");
            // Returning here skips collection, archiving, the session flush and saving set info.
            // The finally block still runs post-commands and deletes spoolDir.
            if (failedFile.exists())
            {
                failedFile.delete();
                statusReporter.setStatus("BS_STOP_SUCCESS_WITH_ERROR");
                return;
            }

            // collect all local files backed up
            spoolDeadline = (System.currentTimeMillis() + 1000);
            // Order matters. collectLocalFiles sets collector and readExtraFiles sets fileList,
            // and archiveAndRelease uses both.
            updateSpoolDeadline();
            collectLocalFiles();

            readExtraFiles();
            archiveAndRelease();
            finishStatus();

            // create the session file if it does not exist yet
            File finderFile = BackupFileSystem.getSessionFile(backupDestPath, backupSet.getId(), backupTime);
            // The session file is created before the session is acquired.
            if (!FileUtil.exists(finderFile))
            {
                FileUtil.create(finderFile, true);
            }

            BackupSetSession session = (BackupSetSession)
                BackupContext.sessionPool.acquire(backupDestPath
                                    , backupSet.getId()
                                    , backupSet.getName()
                                    , "rw", event, event);

            try
            {
                session.flush(0, null);
            }
            finally
            {
                // always return session back to the session pool
                BackupContext.sessionPool.release(session);
            }

            // save the backup set information
            BackupSetStorage.saveSetInfo(backupSet, backupDestPath);
        }
        finally
        {
            runPostCommands(backupSet.getPostCommands());
            // collector is still null if spooling failed or collection was skipped on cancel.
            if (collector != null)
            {
                collector.close();
            }
            // This deletes the error, warning and SpoolFailed markers, so they must be read inside
            // the try above.
            if (spoolDir.exists())
            {
                FileUtil.deleteAll(spoolDir);
            }
        }
    }

    /**
     * Update the deadline of the spool.
      */
    private final void updateSpoolDeadline()
    {
        // Once cancelled, the spool keeps its previous deadline.
        if (cancelled)
        {
            return;
        }
        if (spool != null)
        {
            spool.setDeadline(spoolDeadline);
        }
    }

    /**
     * Generate a list of files under the source directory.
     *
     * @throws IOException If the generating of list is interrupted
     */
    private final void collectLocalFiles()
      throws IOException
    {
        collectFiles();
    }

    /**
     * Collects the local files from a file tree of the source directory and logs the progress.
     *
     * @throws IOException if the collection fails
     */
    private final void collectFiles()
      throws IOException
    {
        // return if the backup was cancelled
        if (cancelled)
        {
            return;
        }

        // generate a file tree based on the source directory
        SftIndexFile tree = DirectoryList.createTree(sourceDir);

        collector = new LocalFileScanner(tree, context, event);

        collector.initialize();

        // set up information
        String key = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");

        event.fireLogInfoEvent(key);
        event.fireLogLocalInfoEvent(key);

        BackupLogEvent logEvent = new BackupLogEvent();

        logEvent.key = key;
        logEvent.value = "";
        logEvent.index = -1;

        // issue backup log event
        event.fireLogBackupEvent(logEvent);

        // The scanner returned here replaces the field. It is the one closed in performBackup's
        // finally block.
        collector = collector.scanLocal(backupSet, backupTimeMillis, spool);

        // get completion message
        key = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", key, messages.getMessage("BS_COMPLETE"));

        event.fireLogInfoEvent(key);
        event.fireLogLocalInfoEvent(key);
        // The same event object is reused for the completion entry.
        logEvent.key = key;
        logEvent.value = "";
        logEvent.index = -1;

        // issue backup log event
        event.fireLogBackupEvent(logEvent);
    }

    /**
     * Sets the final status of the backup session from the error and warning marker files
     * and updates the status.
     *
     * @throws IOException failed to update the status
     * @throws InterruptedException if interrupted while updating the status
     */
    private final void finishStatus()
      throws IOException, InterruptedException
    {
        if (cancelled)
        {
            return;
        }
        try
        {
            // check for any warning...
            File errorFile = new File(spoolDir, "error");
            File warningFile = new File(spoolDir, "warning");
            if (warningFile.exists())
            {
                statusKey = "BS_STOP_SUCCESS_WITH_WARNING";
            }
            // Error is checked after warning, so error wins when both markers exist.
            if (errorFile.exists())
            {
                statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
            }

            // update the status
            statusReporter.setStatus(statusKey);
            statusReporter.updateStatus(archiver, true);
        }
        finally
        {
            // The finish step runs even if updating the status throws.
            archiver.finish();
        }
    }

    /**
     * Starts the loggers required for the backup.
     */
    private final void startSources()
    {
        if (fileCollector != null)
        {
            fileCollector.start();
        }

        // fileSource is opened here and stopped in finalizeRun.
        if (fileSource != null)
        {
            fileSource.open();
        }
    }

    /**
     * Stops the loggers and fires the completion event.
     */
    private final void finalizeRun()
    {
        if (spoolCache != null)
        {
            spoolCache.stop();
        }

        if (fileCollector != null)
        {
            fileCollector.stop();
        }

        if (fileSource != null)
        {
            fileSource.stop();
        }

        // fire completion event
        event.fireCompletedEvent(logPrefix);
    }

    /**
     * Write the message onto backup log.
     *
     * @param key key message
     */
    private final void logFinalStatus(String key)
    {
        // Error maps to "[erro]" and plain success keeps "[info]". Any other message, such as the
        // warning status, maps to "[warn]".
        if (messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(key))
        {
            logPrefix = "[erro]";

            event.fireLogErrorEvent(key);
        }
        else if (messages.getMessage("BS_STOP_SUCCESS").equals(key))
        {
            event.fireLogInfoEvent(key);
        }
        else
        {
            logPrefix = "[warn]";

            event.fireLogWarnEvent(key);
        }

        BackupLogEvent logEvent = new BackupLogEvent();

        logEvent.key = key;
        logEvent.value = "";
        logEvent.index = 100;

        event.fireLogBackupEvent(logEvent);
    }

    /**
     * Builds the backup path from the parent path, the host name without port and the user ID.
     *
     * @param context an implementation of <code>BackupContext</code>
     * @param szParentPath the parent path of the backup set
     * @return backup path
     */
    public final String buildBackupPath(BackupContext context, String szParentPath)
    {
    	RemoteFileEntry fileEntry = context.getRemoteEntry();

        String szHostName = fileEntry.getHostName();
        // Only the text before the first colon is kept. For example, parent "/data", host "srv:80"
        // and user "u1" give "/data/srv/u1" with a "/" separator.
        int iIndex = szHostName.indexOf(":");
        if (iIndex != -1)
        {
            szHostName = szHostName.substring(0, iIndex);
        }
        StringBuffer path = new StringBuffer();
        path = path.append(szParentPath).append(File.separator)
                 .append(szHostName).append(File.separator)
                 .append(fileEntry.getUserId());

        return path.toString();
    }

    /**
     * Logs the start of backup.
     */
    private final void logStartLocal()
    {
        if (cancelled)
        {
            return;
        }
        event.fireLogStartLocalEvent("");
    }

    /**
     * Logs the end of backup.
     *
     * @param szStatus The current task status
     */
    private final void logEndLocal(String szStatus)
    {
        // Unlike logStartLocal, this fires even when cancelled.
        event.fireLogEndLocalEvent(szStatus);
    }

    /**
     * Reads the extra local files from a file tree of the source directory and logs the progress.
     *
     * @throws IOException if reading fails
     * @throws InterruptedException if interrupted while reading
     */
    private final void readExtraFiles()
      throws IOException, InterruptedException
    {
        if (cancelled)
        {
            return;
        }

        // generate a file tree based on the source directory
        SftIndexFile list = LocalFileTree.createTree(sourceDir);

        fileList = new LocalFileTree(list, event);

        fileList.initialize();

        // set up information
        String key = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");

        event.fireLogInfoEvent(key);
        event.fireLogLocalInfoEvent(key);

        BackupLogEvent logEvent = new BackupLogEvent();

        logEvent.key = key;
        logEvent.value = "";
        logEvent.index = -1;

        // issue backup log event
        event.fireLogBackupEvent(logEvent);

        fileList = (LocalFileTree) fileList.browse(backupSet, backupDestPath);

        // get completion message
        key = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", key, messages.getMessage("BS_COMPLETE"));

        event.fireLogInfoEvent(key);
        event.fireLogLocalInfoEvent(key);

        logEvent.key = key;
        logEvent.value = "";
        logEvent.index = -1;

        // issue backup log event
        event.fireLogBackupEvent(logEvent);
    }

    /**
     * Processes the collected file trees and releases them afterwards.
     */
    private final void archiveAndRelease()
      throws IOException
    {
        if (cancelled)
        {
            return;
        }
        // Exceptions from begin and process are printed and swallowed, so both trees are still
        // disposed and the backup continues.
        try
        {
            archiver.begin();
            archiver.process(fileList, collector);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        collector.dispose();
        fileList.dispose();
        // These calls only request garbage collection and finalization after the trees are
        // disposed. The JVM may ignore them.
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    // ---- FIELD ACCESSORS

    static final SeedLoadLogger getSpoolCache(BackupSetRunner2 wrapper)
    {
        return wrapper.spoolCache;
    }

    static final DeletedFilesTask getStatusReporter(BackupSetRunner2 wrapper)
    {
        return wrapper.statusReporter;
    }

    /**
     * The method returns the value it stores.
     */
    static final boolean setCancelled(BackupSetRunner2 wrapper, boolean flag)
    {
        return wrapper.cancelled = flag;
    }

    static final BackupToLocalLogger getFileSource(BackupSetRunner2 wrapper)
    {
        return wrapper.fileSource;
    }
}
