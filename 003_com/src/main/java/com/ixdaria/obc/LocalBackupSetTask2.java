/*
 * Runs one backup set to a local destination as a single task. It backs up selected Microsoft SQL
 * Server databases into a working folder and runs the set's pre and post commands. It then builds
 * two file trees from the source folder, transfers between them, runs the Uploader and executes
 * the set's archive read-write. The constructor resolves every path, logger, helper and upload
 * target up front, so run only drives the steps in a fixed order. Each step reports to both the
 * regular and the local log through the inherited event object, and the shared stopped flag makes
 * most later steps return early.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled;
import com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary;
import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

public class LocalBackupSetTask2 extends BackupTask
{

    /**
     * The set being backed up; looked up by ID in the constructor and given the local root as its
     * local directory.
     */
    private BackupSet backupSet;
    private SeedLoadLogger progressTracker = null;
    private ProgressTask sqlHandler;
    private BackupToLocalLogger logWriter = null;
    /**
     * Registered on the event object only for the duration of run and removed again in its finally
     * block.
     */
    private EventListener listener = new BackupLogListener(this);
    private OffsiteTask sessionHelper;
    private MssqlFileTree collector;
    private LocalScanTree fileReader;
    private Uploader statusWriter;
    /**
     * backupDate is the raw timestamp string passed in; backupTime below is its parsed millisecond
     * value, used for database backups, metadata and the roll-forward tree.
     */
    private String backupDate;
    private long backupTime;
    /**
     * Working folder for this run; performBackup deletes it recursively at the end whether or not
     * the run succeeded, and finishBackup looks for files named error and warning inside it.
     */
    private File tempDir;
    /**
     * The set's root dir joined with the set name; receives the SQL Server backup files and the
     * metadata.
     */
    private String localDir;
    /**
     * Destination built by buildLocalPath; shared by the uploader, the index file, the archive and
     * the saved set info.
     */
    private String localPath;
    private String backupType;
    private File sourceDir;
    /**
     * Starts at success; finalizeCollection and finishBackup only move it to warning or error
     * before it is handed to the uploader.
     */
    private String statusKey = "BS_STOP_SUCCESS";
    /**
     * Sent with the completed event; reportResult replaces it with [erro] or [warn] before
     * finishProgress fires.
     */
    private String completedTag = "[info]";
    /**
     * Checked at the start of most steps so a stopped run skips the remaining work; only written
     * through setStopped.
     */
    private boolean stopped = false;

    public LocalBackupSetTask2(BackupContext context, String backupSetID, String backupDate, String backupType, String localRoot, BackupSetEvent evtRegister)
        throws SQLServerNotInstalled, UnableToLoadLibrary, IOException
    {
        super(context, evtRegister);
        backupSet = context.getBackupSetManager().getBackupSet(backupSetID);
        backupSet.setLocalDir(localRoot);
        this.backupType = backupType;
        this.backupDate = backupDate;
        // If the string does not match the pattern and DateUtil returns null, the current time is
        // used instead of failing.
        Date date = DateUtil.parseDate(backupDate, "yyyy-MM-dd-HH-mm-ss");
        backupTime = date != null ? date.getTime() : System.currentTimeMillis();
        progressTracker = new SeedLoadLogger(backupSet.getName(), backupDate, context);
        logWriter = new BackupToLocalLogger(backupSet, backupDate, context);
        sqlHandler = new ProgressTask(evtRegister);
        localPath = buildLocalPath(context, localRoot);
        tempDir = getIpcFile(context, backupSet, backupDate);
        localDir = (new StringBuilder()).append(backupSet.getRootDir()).append(File.separator).append(backupSet.getName()).toString();
        sessionHelper = new OffsiteTask(backupSet, evtRegister, backupType, true, false);
        sourceDir = backupSet.getFolder();
        // A source folder that the set reports as invalid is replaced by its fallback folder.
        if(!backupSet.isValidFolder(sourceDir))
            sourceDir = backupSet.getFallbackFolder();
        BackupSet backupSetInfo = context.getBackupSetInfo();
        String host = backupSetInfo.getHostName();
        String domain = backupSetInfo.getDomainName();
        UploadInfo ui = new UploadInfo(host, domain, context);
        // resolve has to run before the upload URL and token are read for the Uploader below.
        ui.resolve(evtRegister);
        statusWriter = new Uploader(context, backupSet, backupDate, localPath, evtRegister, ui.getUploadUrl(), ui.getUploadToken(), "F", false);
    }

    public final void run()
    {
        startProgress();
        event.addListener(listener);
        try
        {
            performBackup();
        }
        catch(Throwable e)
        {
            // Any Throwable from the steps, Errors included, is logged to both logs instead of
            // escaping the thread.
            event.fireLogErrorEvent(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
        }
        finally
        {
            // Runs after success or failure: the stop status is read back from the uploader,
            // localized and reported, then sent as the local end event before progress stops and
            // the listener is removed.
            String stopStatus = statusWriter.getStopStatus();
            reportResult(messages.getMessage(stopStatus));
            reportLocalEnd(stopStatus);
            // finishProgress fires the completed event with completedTag, so it has to come after
            // reportResult has set the tag.
            finishProgress();
            event.removeListener(listener);
        }
    }

    private final void performBackup()
        throws IOException, InterruptedException
    {
        enableBackupPrivilege2(backupSet);
        // Lowers this thread to the minimum priority, 1, for the whole backup.
        Thread.currentThread().setPriority(1);
        try
        {
            String product = BackupContext.getProductInfo().getProductName();
            String os = (new StringBuilder()).append(LicenseFlags.OS_DESCRIPTION).append(" (").append(LicenseFlags.getArchitecture()).append(")").toString();
            // Only with debug enabled does the header also query the SQL handler for the server
            // version.
            if(IdMapping.debugEnabled)
                os = (new StringBuilder()).append(os).append(", MSSQL Server ").append(sqlHandler.getSqlServerVersion()).toString();
            String info = messages.getMessage(product, os, "5.5.7.4");
            event.fireLogInfoEvent(info);
            event.fireLogLocalInfoEvent(info);
            BackupLogEvent logEvent = new BackupLogEvent();
            logEvent.key = info;
            logEvent.value = "";
            // Index -1 marks ordinary log lines; reportResult sends the final line with index 100.
            logEvent.index = -1;
            event.fireLogBackupEvent(logEvent);
            reportLocalStart();
            event.fireStartBackupEvent("");
            runPreCommands(backupSet.getPreCommands());
            try
            {
                backupSqlServerDatabases();
            }
            finally
            {
                if(collector != null)
                    collector.release();
                // Post commands still run if the database step throws.
                runPostCommands(backupSet.getPostCommands());
            }
            // Runs after the post commands and only does work for the DATABASE backup type.
            backupDatabaseMetadata();
            try
            {
                collectLocalFiles();
                readExtraLocalFiles();
                finalizeCollection();
            }
            finally
            {
                // Closes the collector if collection or transfer throws; on the normal path
                // finalizeCollection has already closed it and nulled the field.
                if(collector != null)
                {
                    collector.close();
                    collector = null;
                }
            }
            // finishBackup returns at once when stopped, but the index and archive steps below
            // still run.
            finishBackup();
            // The index location is created as directories when it does not exist yet, before the
            // archive is opened.
            File idxFile = IndexFileLocator.resolveIndexFile(localPath, backupSet.getName(), backupDate);
            if(!FileUtil.exists(idxFile))
                FileUtil.makeDirs(idxFile, true);
            // The archive comes from a shared pool in read-write mode and is returned to the pool
            // even if execute throws.
            ArchiveAccessor archive = (ArchiveAccessor)BackupContext.archivePool.acquire(localPath, backupSet.getName(), backupSet.getPassword(), "rw", event, event);
            try
            {
                archive.execute(0, null);
            }
            finally
            {
                BackupContext.archivePool.release(archive);
            }
            // Set info is saved under localPath only after the archive step completed without
            // throwing.
            SessionCleaner.saveSetInfo(backupSet, localPath);
        }
        finally
        {
            if(tempDir.exists())
                FileUtil.deleteRecursive(tempDir);
        }
    }

    /**
     * Prepares localDir and backs up each matching database into it. Existing entries are removed
     * with File.delete, which only deletes files and empty folders, so non-empty subfolders remain
     * and moveLocalFiles moves them under the host folder. Every Exception, for one database or
     * for the whole listing, is logged to both logs rather than thrown.
     */
    private final void backupSqlServerDatabases()
    {
        File rootDir = new File(localDir);
        if(rootDir.exists())
        {
            String files[] = rootDir.list();
            for(int i = 0; i < files.length; i++)
            {
                File f = new File(rootDir, files[i]);
                if(f.exists())
                    f.delete();
            }

        } else
        {
            FileUtil.makeDirs(rootDir, true);
        }
        moveLocalFiles(rootDir, event);
        String dbUser = backupSet.getDbUser();
        String dbPassword = backupSet.getDbPassword();
        try
        {
// Instances are listed with the set's database credentials; ensureLocalInstance adds the default
// instance when no listed name contains it.
label0:
            for(Iterator iter = ensureLocalInstance(sqlHandler.listInstances(dbUser, dbPassword)).iterator(); iter.hasNext();)
            {
                SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance)iter.next();
                String instanceName = instance.getInstanceName();
                String instancePath = (new StringBuilder()).append("Microsoft SQL Server").append(File.separator).append(instanceName).toString();
                // An instance is skipped unless its path is included or partially matched, and
                // also skipped unless the path contains the default instance name.
                if((!backupSet.isIncluded(instancePath) && !backupSet.hasPartialMatch(instancePath)) || instancePath.indexOf(backupSet.getDefaultInstanceName()) == -1)
                    continue;
                Iterator iter2 = sqlHandler.listDatabases(dbUser, dbPassword, instanceName).iterator();
                do
                {
                    // When one instance has no more databases, the loop moves on to the next
                    // instance.
                    if(!iter2.hasNext())
                        continue label0;
                    // A stop leaves the database loop, and the break after it ends the instance
                    // loop too, so no further instance is processed.
                    if(stopped)
                        break;
                    Object obj = iter2.next();
                    if(!(obj instanceof SQLServerMgr.SQLDataBase))
                        continue;
                    String dbName = ((SQLServerMgr.SQLDataBase)obj).getDataBaseName();
                    String dbPath = (new StringBuilder()).append("Microsoft SQL Server").append(File.separator).append(instanceName).append(File.separator).append(dbName).toString();
                    // Each database needs its own full path to be included; a partial match only
                    // admits the instance.
                    if(!backupSet.isIncluded(dbPath))
                        continue;
                    try
                    {
                        // A failure for one database is logged and the loop carries on with the
                        // next one.
                        sqlHandler.backupDatabase(dbUser, dbPassword, instanceName, dbName, localDir, backupType, backupTime);
                    }
                    catch(Exception e)
                    {
                        event.fireLogErrorEvent(e.getMessage());
                        event.fireLogLocalErrorEvent(e.getMessage());
                    }
                } while(true);
                break;
            }

        }
        catch(Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
        }
    }

    private final void collectLocalFiles()
        throws IOException
    {
        collectLocalFilesNow();
    }

    /**
     * Builds a tree for sourceDir, wraps it in a new collector, then replaces the collector with
     * the roll-forward tree for backupTime. If building throws, the localized exception message is
     * logged as an info line, not rethrown, and nothing is logged once stopped; the collector then
     * stays the unrolled tree.
     */
    private final void collectLocalFilesNow()
        throws IOException
    {
        if(stopped)
            return;
        SftIndexFile tree = DirectoryList.createTree(sourceDir);
        collector = new MssqlFileTree(tree, context, event);
        collector.flush();
        String startTag = messages.getMessage("BS_LOCAL_START_COLLECT_FILES");
        event.fireLogInfoEvent(startTag);
        event.fireLogLocalInfoEvent(startTag);
        BackupLogEvent logEvent = new BackupLogEvent();
        logEvent.key = startTag;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
        try
        {
            collector = collector.buildRollForwardTree(backupSet, backupTime);
            String okTag = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", startTag, messages.getMessage("BS_COMPLETE"));
            event.fireLogInfoEvent(okTag);
            event.fireLogLocalInfoEvent(okTag);
            logEvent.key = okTag;
            logEvent.value = "";
            logEvent.index = -1;
            event.fireLogBackupEvent(logEvent);
        }
        catch(Exception ex)
        {
            if(!stopped)
            {
                event.fireLogInfoEvent(messages.getMessage(ex.getMessage()));
                event.fireLogLocalInfoEvent(messages.getMessage(ex.getMessage()));
                logEvent.key = messages.getMessage(ex.getMessage());
                logEvent.value = "";
                logEvent.index = -1;
                event.fireLogBackupEvent(logEvent);
            }
        }
    }

    /**
     * Derives the status from marker files in tempDir. Trace: only warning exists and status is
     * success gives warning; both exist gives error; an error already set by finalizeCollection
     * stays error. The uploader then runs with the session helper, whose cleanup runs even if the
     * upload throws.
     */
    private final void finishBackup()
        throws IOException, InterruptedException
    {
        if(stopped)
            return;
        try
        {
            File errorLog = new File(tempDir, "error");
            File warningLog = new File(tempDir, "warning");
            if(warningLog.exists() && !"BS_STOP_SUCCESS_WITH_ERROR".equals(statusKey))
                statusKey = "BS_STOP_SUCCESS_WITH_WARNING";
            if(errorLog.exists())
                statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
            statusWriter.setStopStatus(statusKey);
            statusWriter.runBackup(sessionHelper, true);
        }
        finally
        {
            sessionHelper.cleanup();
        }
    }

    private final void startProgress()
    {
        if(progressTracker != null)
            progressTracker.start();
        if(logWriter != null)
            logWriter.startLoggerThread();
    }

    private final void finishProgress()
    {
        if(progressTracker != null)
            progressTracker.stop();
        if(logWriter != null)
            logWriter.stop();
        event.fireCompletedEvent(completedTag);
    }

    /**
     * Compares the localized final message with the localized error and success messages: error
     * sets [erro] and logs an error, success logs info, and anything else, warnings and unknown
     * keys included, sets [warn] and logs a warning. The line is then sent as a backup log event
     * with index 100.
     */
    private final void reportResult(String finalOutput)
    {
        if(messages.getMessage("BS_STOP_SUCCESS_WITH_ERROR").equals(finalOutput))
        {
            completedTag = "[erro]";
            event.fireLogErrorEvent(finalOutput);
        } else
        if(messages.getMessage("BS_STOP_SUCCESS").equals(finalOutput))
        {
            event.fireLogInfoEvent(finalOutput);
        } else
        {
            completedTag = "[warn]";
            event.fireLogWarnEvent(finalOutput);
        }
        BackupLogEvent evt = new BackupLogEvent();
        evt.key = finalOutput;
        evt.value = "";
        evt.index = 100;
        event.fireLogBackupEvent(evt);
    }

    /**
     * Only the DATABASE backup type saves metadata into localDir for backupTime; other types
     * return at once.
     */
    private final void backupDatabaseMetadata()
    {
        if(!"DATABASE".equals(backupType))
            return;
        try
        {
            sqlHandler.saveMetadata(backupTime, localDir);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    /**
     * Moves every entry of the folder except the one named after the upper-cased local host into
     * HOST/(local)/entry; for example host pc1 and entry db1 give PC1/(local)/db1. An entry that
     * cannot be renamed is deleted instead, and a failed host lookup is logged with nothing moved.
     */
    private final void moveLocalFiles(File file, BackupSetEvent evts)
    {
        try
        {
            String localHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
            File files[] = file.listFiles();
            // listFiles returns null when the folder cannot be read, which ends the loop with
            // nothing moved.
            for(int i = 0; files != null && i < files.length; i++)
            {
                String fileName = files[i].getName();
                if(fileName.equals(localHostName))
                    continue;
                File newFile = new File(file, (new StringBuilder()).append(localHostName).append(File.separator).append("(local)").append(File.separator).append(fileName).toString());
                if(!newFile.getParentFile().exists())
                    FileUtil.makeDirs(newFile.getParentFile(), true);
                if(!files[i].renameTo(newFile))
                    FileUtil.deleteRecursive(files[i]);
            }

        }
        catch(UnknownHostException uhe)
        {
            evts.fireLogErrorEvent(uhe.getMessage());
        }
    }

    /**
     * Returns the same collection, unchanged when any instance name contains the default name,
     * otherwise with a new SQLInstance for the default name appended; the collection must support
     * add.
     */
    public final Collection ensureLocalInstance(Collection sets)
    {
        String defaultInstanceName = backupSet.getDefaultInstanceName();
        for(Iterator iter = sets.iterator(); iter.hasNext();)
        {
            SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance)iter.next();
            if(instance.getInstanceName().indexOf(defaultInstanceName) != -1)
                return sets;
        }

        sets.add(new SQLServerMgr.SQLInstance(defaultInstanceName, true));
        return sets;
    }

    /**
     * Joins localRoot, the source path up to its first colon, and the host name. Example with / as
     * separator: localRoot /bk, source path srv1:share and host PC1 give /bk/srv1/PC1; a source
     * path without a colon is used whole.
     */
    public final String buildLocalPath(BackupContext ctx, String localRoot)
    {
        BackupSet info = ctx.getBackupSetInfo();
        String hostName = info.getSourcePath();
        int index = hostName.indexOf(":");
        if(index != -1)
            hostName = hostName.substring(0, index);
        return (new StringBuilder()).append(localRoot).append(File.separator).append(hostName).append(File.separator).append(info.getHostName()).toString();
    }

    private final void reportLocalStart()
    {
        if(stopped)
        {
            return;
        } else
        {
            event.fireLogStartLocalEvent("");
            return;
        }
    }

    private final void reportLocalEnd(String stopStatus)
    {
        event.fireLogEndLocalEvent(stopStatus);
    }

    /**
     * Builds a second tree for sourceDir, flushes it and replaces it with the result of browsing
     * the set against localPath. Unlike collectLocalFilesNow, a failure here propagates, which
     * skips finalizeCollection and leaves the collector for performBackup to close.
     */
    private final void readExtraLocalFiles()
        throws IOException, InterruptedException
    {
        if(stopped)
            return;
        SftIndexFile source = LocalScanTree.createTree(sourceDir);
        fileReader = new LocalScanTree(source, event);
        fileReader.flush();
        String startTag = messages.getMessage("BS_EXTRA_LOCAL_START_READING_FILES");
        event.fireLogInfoEvent(startTag);
        event.fireLogLocalInfoEvent(startTag);
        BackupLogEvent logEvent = new BackupLogEvent();
        logEvent.key = startTag;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
        fileReader = (LocalScanTree)fileReader.browse(backupSet, localPath);
        String okTag = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", startTag, messages.getMessage("BS_COMPLETE"));
        event.fireLogInfoEvent(okTag);
        event.fireLogLocalInfoEvent(okTag);
        logEvent.key = okTag;
        logEvent.value = "";
        logEvent.index = -1;
        event.fireLogBackupEvent(logEvent);
    }

    private final void finalizeCollection()
        throws IOException
    {
        if(stopped)
            return;
        // Transfer failures are logged and mark the run with errors. Both trees are closed afterwards whether the
        // transfer succeeded or threw an Exception.
        try
        {
            sessionHelper.begin();
            sessionHelper.transfer(fileReader, collector);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            event.fireLogErrorEvent(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
            statusKey = "BS_STOP_SUCCESS_WITH_ERROR";
        }
        // Nulling the field keeps the finally block in performBackup from closing the collector a
        // second time.
        collector.close();
        collector = null;
        fileReader.close();
        System.gc();
        System.gc();
        System.gc();
        System.runFinalization();
    }

    /**
     * These static accessors give code outside this class access to private state; setStopped
     * assigns the flag and returns the value it set.
     */
    static final SeedLoadLogger getProgressTracker(LocalBackupSetTask2 task)
    {
        return task.progressTracker;
    }

    static final Uploader getStatusWriter(LocalBackupSetTask2 task)
    {
        return task.statusWriter;
    }

    static final boolean setStopped(LocalBackupSetTask2 task, boolean value)
    {
        return task.stopped = value;
    }

    static final BackupToLocalLogger getLogWriter(LocalBackupSetTask2 task)
    {
        return task.logWriter;
    }

}
