/*
 * Runs a mail backup for one backup set into a local destination. The constructor resolves the set
 * and its source folder, builds the local path from the destination, the server host and the user
 * name, and creates the reporters, the change scanner and the uploader. run attaches a log
 * listener, starts the reporters and calls performBackup; its finally block always logs the
 * uploader's stop status, closes the local log, stops the reporters, fires the completion event
 * and detaches the listener. performBackup runs the pre-commands, then the collect, read, select
 * and transfer stages in that order, then saves the local index and set info; the post-commands
 * run in a finally block. Each stage is skipped once the cancelled flag, set from outside through
 * setCancelled, is true.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

public class MailBackupTask extends BackupTask
{
    /**
     * Added at the start of run and removed in its finally block, so it only receives events fired
     * during this task.
     */
    private EventListener listener;
    private BackupSet backupSet;
    private MAPIMailLocalTree collector;
    private String backupName;
    /**
     * Checked only when a stage begins; setting it does not stop a stage that is already running.
     */
    private boolean cancelled;
    private Uploader uploader;
    private SeedLoadLogger reporter;
    private MAPIExMessageBackupManager messageBackupManager;
    /**
     * Begins as "[info]" and is changed by logFinalStatus to "[warn]" or "[erro]"; finishReporters
     * sends it with the completed event.
     */
    private String completionStatus;
    private String localPath;
    private BackupListScanner fileSelector;
    private BackupToLocalLogger logReporter;
    /**
     * The set's own source folder, replaced by the set's default folder when isValidSourceDir
     * rejects it.
     */
    private File sourceDir;
    private LocalScanTree reader;


    public MailBackupTask( BackupContext context, String backupSetName, String backupName, String backupModeCode, String destinationPath,
        BackupSetEvent event)
        throws MSExMessageExpt, IOException
    {
        super( context, event);
        this.listener = new TaskLogListener( this);
        this.cancelled = false;
        this.completionStatus = "[info]";
        this.logReporter = null;
        this.backupSet = context.getBackupSetManager().getBackupSet( backupSetName);
        this.backupSet.setDestination( destinationPath);
        // Computed from the destination argument itself, not read back from the backup set.
        this.localPath = buildLocalPath( context, destinationPath);
        this.backupName = backupName;

        this.reporter = new SeedLoadLogger( this.backupSet.getSetId(), backupName, context);
        this.logReporter = new BackupToLocalLogger( this.backupSet, backupName, context);
        this.messageBackupManager = MessageManagerProvider.getManager();

        this.fileSelector = new BackupListScanner( this.backupSet, event, true, false);

        this.sourceDir = this.backupSet.getSourceDir();
        if (!this.backupSet.isValidSourceDir( this.sourceDir)) {
            this.sourceDir = this.backupSet.getDefaultSourceDir();
        }

        BackupSet setInfo = context.getSettings();
        String userName = setInfo.getUserName();
        String domain = setInfo.getDomain();
        UploadInfo uploadInfo = new UploadInfo( userName, domain, context);
        uploadInfo.setEvent( event);

        // The uploader receives the same message backup manager that the collector stage uses.
        this.uploader = new Uploader( context, this.backupSet, backupName, this.localPath, event, uploadInfo.getUploadKey(),
                                      uploadInfo.getUploadMode(), "F", false, this.messageBackupManager);
    } /* MailBackupTask */


    public final void run()
    {
        this.event.addListener( this.listener);
        try {
            startReporters();
            performBackup();
        }
        catch(Throwable e) {
            this.event.fireLogErrorEvent( e.getMessage());
            this.event.fireLogLocalErrorEvent( e.getMessage());
        }
        finally {
            // The status is taken from the uploader even when an exception stopped the task before
            // the transfer stage.
            String status = this.uploader.getStopStatus();
            String statusMessage = messages.getMessage( status);
            // Must run before finishReporters, because it sets the completionStatus that
            // finishReporters sends.
            logFinalStatus( statusMessage);

            endLocalLog( status);
            finishReporters();

            this.event.removeListener( this.listener);
        }
    } /* run */


    private final void performBackup()
        throws IOException, InterruptedException
    {
        enableBackupPrivilege2( this.backupSet);
        // The priority is never raised again, so the finally block in run also runs at minimum
        // priority.
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY);
        try {
            String messageKey = BackupContext.getConfig().getStartMessageKey();

            String message = messages.getMessage( messageKey, LicenseFlags.OS_DESCRIPTION, "5.5.7.4");
            this.event.fireLogInfoEvent( message);
            this.event.fireLogLocalInfoEvent( message);
            BackupLogEvent backupLogEvent = new BackupLogEvent();
            backupLogEvent.message = message;
            backupLogEvent.detail = "";
            backupLogEvent.progress = -1;
            this.event.fireLogBackupEvent( backupLogEvent);

            startLocalLog();
            this.event.fireStartBackupEvent( "");

            // Runs outside the inner try, so if a pre-command throws, the stages and the
            // post-commands are all skipped.
            runPreCommands( this.backupSet.getPreCommands());
            try {
                // The order matters: processSelection compares the collector and reader trees
                // built by the two stages before it, and transferFiles uploads what
                // processSelection produced.
                startCollection();
                readFiles();
                processSelection();
                transferFiles();

                File indexFile = IndexFileLocator.resolveIndexFile( this.localPath, this.backupSet.getSetId(), this.backupName);
                // The index location is created when missing, so the index store can open it
                // read-write.
                if (!FileUtil.exists( indexFile)) {
                    FileUtil.mkdirs( indexFile, true);
                }
                LocalIndex index = (LocalIndex)BackupContext.indexStore.open( this.localPath, this.backupSet.getSetId(), this
                                                                                                 .backupSet.getSetName(), "rw", this.event, this.event);
                try {
                    index.save(0,null);
                }
                finally {
                    // Closing in a finally block releases the index even when save throws, and
                    // before SessionCleaner writes the set info.
                    BackupContext.indexStore.close( index);
                }
                SessionCleaner.saveSetInfo( this.backupSet, this.localPath);
            }
            finally {
                // Cleanup happens even when a stage fails; reader is already null after a
                // completed processSelection, so it is not closed twice here.
                if (this.collector != null) {
                    this.collector.release();
                }
                if (this.reader != null) {
                    this.reader.close();
                }
                runPostCommands( this.backupSet.getPostCommands());
            }
        }
        catch(Throwable e) {
            throw e;
        }
    } /* performBackup */


    private final void startCollection()
        throws IOException
    {
        collectFiles();
    } /* startCollection */


    private final void collectFiles()
        throws IOException
    {
        if (!this.cancelled) {


            SftIndexFile source = DirectoryList.createTree( this.sourceDir);
            this.collector = new MAPIMailLocalTree( source, this.messageBackupManager, this.event);
            this.collector.load();
            String message = messages.getMessage( "BS_LOCAL_START_COLLECT_FILES");
            this.event.fireLogInfoEvent( message);
            this.event.fireLogLocalInfoEvent( message);
            BackupLogEvent backupLogEvent = new BackupLogEvent();
            backupLogEvent.message = message;
            backupLogEvent.detail = "";
            backupLogEvent.progress = -1;
            this.event.fireLogBackupEvent( backupLogEvent);
            // browse returns a new tree that replaces the field, so the cleanup in performBackup
            // acts on the browsed tree.
            this.collector = this.collector.browse( this.backupSet);

            // The completion line combines the start message with the BS_COMPLETE text; the same
            // log event object is reused for it.
            String doneMessage = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, messages.getMessage( "BS_COMPLETE"));
      
            this.event.fireLogInfoEvent( doneMessage);
            this.event.fireLogLocalInfoEvent( doneMessage);
            backupLogEvent.message = doneMessage;
            backupLogEvent.detail = "";
            backupLogEvent.progress = -1;
            this.event.fireLogBackupEvent( backupLogEvent);
        }
    } /* collectFiles */


    private final void transferFiles()
        throws IOException, InterruptedException
    {
        if (!this.cancelled) {


            try {
                this.uploader.runBackup( this.fileSelector, true);
            }
            finally {
                // finish runs even when runBackup throws.
                this.fileSelector.finish();
            }
        }
    } /* transferFiles */


    private final void startReporters()
    {
        if (this.reporter != null) {
            this.reporter.startLoading();
        }
        if (this.logReporter != null) {
            this.logReporter.startLoggerThread();
        }
    }


    private final void finishReporters()
    {
        if (this.reporter != null) {
            this.reporter.stop();
        }
        if (this.logReporter != null) {
            this.logReporter.stop();
        }
        // Fired last, after both reporters have stopped.
        this.event.fireCompletedEvent( this.completionStatus);
    } /* finishReporters */


    private final void logFinalStatus( String statusMessage)
    {
        // Matches on the localized message text, not on the status key; any text other than the
        // two success messages is treated as a warning.
        if (messages.getMessage( "BS_STOP_SUCCESS_WITH_ERROR").equals( statusMessage)) {
            this.completionStatus = "[erro]";
            this.event.fireLogErrorEvent( statusMessage);
        }
        else if (messages.getMessage( "BS_STOP_SUCCESS").equals( statusMessage)) {
            this.event.fireLogInfoEvent( statusMessage);
        }
        else {
            this.completionStatus = "[warn]";
            this.event.fireLogWarnEvent( statusMessage);
        }
        BackupLogEvent backupLogEvent = new BackupLogEvent();
        backupLogEvent.message = statusMessage;
        backupLogEvent.detail = "";
        backupLogEvent.progress = 100;
        this.event.fireLogBackupEvent( backupLogEvent);
    } /* logFinalStatus */


    public final String buildLocalPath( BackupContext context, String a_mode)
    {
        BackupSet setInfo = context.getSettings();
        String machineAddress = setInfo.getServerAddress();
        // Only the part before the first colon is kept, which drops a port; for example,
        // destination "/data", server "box:80" and user "u1" give "/data/box/u1" where the
        // separator is "/".
        int colonIndex = machineAddress.indexOf( ":");
        if (colonIndex != -1) {
            machineAddress = machineAddress.substring( 0, colonIndex);
        }
        String path = new StringBuffer().append( a_mode).append( File.separator).append( machineAddress).append( File.separator)
                .append( setInfo.getUserName()).toString();
        return path;
    } /* buildLocalPath */


    private final void startLocalLog()
    {
        // The start event is skipped once cancelled, but endLocalLog in run fires in every case.
        if (!this.cancelled) {

            this.event.fireLogStartLocalEvent( "");
        }
    } /* startLocalLog */


    private final void endLocalLog( String a_status)
    {
        this.event.fireLogEndLocalEvent( a_status);
    } /* endLocalLog */


    private final void readFiles()
        throws IOException, InterruptedException
    {
        if (!this.cancelled) {


            SftIndexFile source = LocalScanTree.createTree( this.sourceDir);
            this.reader = new LocalScanTree( source, this.event);
            this.reader.load();
            String message = messages.getMessage( "BS_EXTRA_LOCAL_START_READING_FILES");
            this.event.fireLogInfoEvent( message);
            this.event.fireLogLocalInfoEvent( message);
            BackupLogEvent backupLogEvent = new BackupLogEvent();
            backupLogEvent.message = message;
            backupLogEvent.detail = "";
            backupLogEvent.progress = -1;
            this.event.fireLogBackupEvent( backupLogEvent);
            // scan returns the tree to use from now on, and the field is replaced by it.
            this.reader = (LocalScanTree)this.reader.scan( this.backupSet, this.localPath);

            String doneMessage = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, messages.getMessage( "BS_COMPLETE"));
            this.event.fireLogInfoEvent( doneMessage);
            this.event.fireLogLocalInfoEvent( doneMessage);
            backupLogEvent.message = doneMessage;
            backupLogEvent.detail = "";
            backupLogEvent.progress = -1;
            this.event.fireLogBackupEvent( backupLogEvent);
        }
    } /* readFiles */


    private final void processSelection()
        throws IOException
    {
        if (!this.cancelled) {


            try {
                this.fileSelector.prepare();
                this.fileSelector.generateChangeFiles( this.reader, this.collector);
            }
            catch(Exception e) {
                e.printStackTrace();
                // Any failure is printed and rethrown as an IOException that keeps the original as
                // its cause.
                throw new IOException( e.getMessage(), e);
            }
            finally {
                this.collector.close();
                this.reader.close();
                // Clearing the field keeps the finally block in performBackup from closing the
                // reader again; collector is left set and is released there.
                this.reader = null;
            }
            // These requests run only after both trees are closed.
            System.gc();
            System.gc();
            System.gc();
            System.runFinalization();
        }
    } /* processSelection */


    static final SeedLoadLogger getReporter(MailBackupTask out)
    {
        return out.reporter;
    }


    static final Uploader getUploader( MailBackupTask out)
    {
        return out.uploader;
    }


    /**
     * Returns the value just assigned.
     */
    static final boolean setCancelled(MailBackupTask out, boolean cancelled)
    {
        return out.cancelled = cancelled;
    }


    static final BackupToLocalLogger getLogReporter( MailBackupTask out)
    {
        return out.logReporter;
    }

}


/* MailBackupTask.java */
