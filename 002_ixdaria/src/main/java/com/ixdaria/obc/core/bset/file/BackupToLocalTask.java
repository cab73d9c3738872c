/*
 * Runs a backup set against a local VirtualMachineFile store. It gives the RequestGenerator base
 * local versions of the new, update, delete, move, copy and permission tasks, plus a progress
 * tracker chosen by doCopy. The constructor hooks the manager's event sender to a
 * BackupLogListener and installs a BackupJobListener as the job listener, and stop() unhooks the
 * log listener before the base stops. Checksums of earlier backups are read back from the manager,
 * and totals are reported through the notifier. Old jobs are removed either by retention rules or
 * by count.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.EventListener2;
import com.ixdaria.afc.event.LogEventListener;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.RetentionRunner;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.io.InputStream;

public class BackupToLocalTask extends RequestGenerator
{
    public static long bytesCopied = 0;
    public static long filesCopied = 0;

    public EventHandler notifier = new EventHandler();

    private boolean stopped2 = false;

    private VirtualMachineFile manager;
    private MAPIExMessageBackupManager mapiManager2;

    private int pendingFiles = 0;
    private long pendingBytes = 0;
    private int pendingDirs = 0;
    private long pendingLinks = 0;
    private long pendingSize = 0;

    private EventListener2 jobListener = new BackupJobListener(this);

    private LogEventListener logListener = new BackupLogListener(this);

    public BackupToLocalTask(VirtualMachineFile manager, BackupContext bctx, BackupSet bset, String backupSetName, BackupSetEvent evt,
                             String prevJobId, boolean doCopy)
    {
        // Passes null for the MAPI manager and VM host, so this form never marks the manager
        // pending.
        this(manager, bctx, bset, backupSetName, evt, prevJobId, doCopy, null, null);
    }

    public BackupToLocalTask(VirtualMachineFile manager, BackupContext bctx, BackupSet bset, String backupSetName, BackupSetEvent evt, String prevJobId,
                             boolean doCopy, MAPIExMessageBackupManager mapiManager, VmHost vmHost)
    {
        // When doCopy is true this picks LocalCopyProgressTracker, which fires local-copy percent
        // and copied-info events; otherwise UploadProgressTracker is used.
        super(evt, bset, backupSetName, null, null, bctx, prevJobId, doCopy, mapiManager, vmHost,
              (doCopy) ? 
                      (ProgressTracker)new LocalCopyProgressTracker(evt) :
                      (ProgressTracker)new UploadProgressTracker(evt));

        // Replaces the EventHandler made by the field initializer, so the notifier and the
        // listener registration below both work on the manager's own sender.
        this.notifier = manager.getEventSender();

        // Registered here and removed in stop(), so a task that is never stopped stays registered
        // on the manager's sender.
        this.notifier.addListener(logListener);

        this.eventListener = jobListener;

        this.manager = manager;
        this.mapiManager2 = mapiManager;

        if (mapiManager != null)
        {
            manager.setPending(true);
        }
    }

    public void init()
    {
        // Creates the inherited file table and opens the delta queue in the job's working
        // directory, under names specific to this local task.
        bfTable.createTable(backupJob.getWorkingDirectory(), "bfTableLocal");
        deltaQueue.open(backupJob.getWorkingDirectory(), "deltaQueueLocal");
    }

    protected NewFileTask newFileTask(BackupFile bf)
    throws FileBackupExpt
    {
        // Each factory method passes this generator, the runtime options and both managers to the
        // task it builds; new and update tasks also get the checksum cache and crypto key.
        return new SeedBackupTask(this, bf, runtimeOptions, manager, mapiManager2, this.checksumCache, this.cryptoKey);
    }

    protected UpdateFileTask updateFileTask(BackupFile prevbf, String currFullPath)
    throws FileBackupExpt
    {
        return new UpdateFileTask2(this, prevbf, runtimeOptions, currFullPath, manager, mapiManager2, this.checksumCache, this.cryptoKey);
    }

    protected DeleteFileTask deleteFileTask(BackupFile bf)
    throws FileBackupExpt
    {
        return new LocalDeleteFileTask(this, bf, runtimeOptions, manager, mapiManager2);
    }

    protected MoveFileTask moveFileTask(BackupFile bf)
    throws FileBackupExpt
    {
        return new LocalMoveFileTask(this, bf, runtimeOptions, manager, mapiManager2);
    }

    protected FileCopyTask copyFileTask(BackupFile bf)
    throws FileBackupExpt
    {
        return new LocalCopyFileTask(this, bf, runtimeOptions, manager, mapiManager2);
    }

    protected UpdatePermissionTask permissionTask(BackupFile bf)
    throws FileBackupExpt
    {
        return new UpdatePermissionLocalTask(this, bf, runtimeOptions, manager, mapiManager2);
    }

    public void stop()
    {
        notifier.removeListener(logListener);
        // The log listener is removed first, so manager log events stop reaching this task before
        // the base stop runs.
        super.stop();
    }

    public void markStarted()
    {
        // isStarted() returns stopped2, so after this call isStarted() reports true.
        stopped2 = true;

        bfTable.setEndCategory(FileTaskType.END);
    }

    protected boolean isStarted()
    {
        return stopped2;
    }

    /**
     * Overridden with an empty body, so this task sends no end-of-requests signal.
     */
    protected void fireNoMoreRequests()
    {
    }

    protected InputStream requestChecksum(String fullPath, String currBackupJob, String prevCategory, String checksumSuffix) throws IOException
    {
        // A previous category of "I" looks in the LAST checksum set; any other value, including
        // null, looks in FULL.
        String category = "FULL";
        if ("I".equals(prevCategory))
        {
            category = "LAST";
        }

        FileEntry fe = manager.findChecksumFile("Current", fullPath, category, checksumSuffix);

        if (fe == null) return null;
        // A link checksum entry is resolved one step to its target, and that target is not checked
        // again for being a link.
        if (fe.isLinkChecksumFile())
        {
            fe = manager.getLinkTarget(fe.getTarget());
        }
        return manager.getInputStream(fe);
    }

    public void reportTotals()
    {
        if (isStopped()) return;

        String msg = null;
        msg = resources.getMessage("BS_NEW_FILE_TOTAL", new Integer(statistics.getNewFileCount()));
        notifier.fireInfoEvent(msg);

        msg = resources.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(statistics.getNewDirCount()));
        notifier.fireInfoEvent(msg);

        msg = resources.getMessage("BS_NEW_LINK_TOTAL", new Integer(statistics.getNewLinkCount()));
        notifier.fireInfoEvent(msg);

        // getSkippedFileCount returns the count registered for update tasks.
        msg = resources.getMessage("BS_UPDATED_FILE_TOTAL", new Integer(statistics.getSkippedFileCount()));
        notifier.fireInfoEvent(msg);

        // One extra line is sent when permissions are enabled or resource forks are supported.
        // With resource forks, the resource key replaces the permission key. Both keys use
        // getDeletedCount, which returns the count tallied for permission-update tasks.
        if (backupJob.isFilePermissionEnabled() || AppConfig.RESOURCE_FORK_SUPPORTED)
        {
            msg = resources.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_PERMISSION_TOTAL", new Integer(statistics.getDeletedCount()));
            if (AppConfig.RESOURCE_FORK_SUPPORTED)
            {
                msg = resources.getMessage("BS_EXTRA_LOCAL_UPDATED_FILE_RESOURCE_TOTAL", new Integer(statistics.getDeletedCount()));
            }
            
            notifier.fireInfoEvent(msg);
        }

        // getUpdatedFileCount, getUpdatedDirCount and getUpdatedLinkCount return the registrations
        // of delete tasks, and getMovedCount returns those of move tasks.
        msg = resources.getMessage("BS_DELETED_FILE_TOTAL", new Integer(statistics.getUpdatedFileCount()));
        notifier.fireInfoEvent(msg);

        msg = resources.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(statistics.getUpdatedDirCount()));
        notifier.fireInfoEvent(msg);

        msg = resources.getMessage("BS_DELETED_LINK_TOTAL", new Integer(statistics.getUpdatedLinkCount()));
        notifier.fireInfoEvent(msg);

        msg = resources.getMessage("BS_MOVED_FILE_TOTAL", new Integer(statistics.getMovedCount()));
        notifier.fireInfoEvent(msg);
    }

    public void removeJobs()
    {
        // Local copies apply the set's retention rules; otherwise the manager is only asked for a
        // count-based removal with a count of 1.
        if (localCopy)
        {
            RetentionRunner retW = new RetentionRunner(backupSetContext, backupJob, notifier);
            retW.applyRetention(manager);
        }
        else
        {
            try
            {
                manager.removeJobsByCount(1, null);
            }
            catch (Exception e)
            {
	            // Failures are printed to standard output with the user's name and are not
	            // rethrown, so removeJobs returns normally.
	            System.out.println("[removeJobs error] User='" + backupSetContext.getUser().getName() + "' " + e.getMessage());
            }
        }
    }

    protected String getMovedFilesMessage()
    {
        return resources.getMessage("BS_GETTING_COPY_FILES");
    }

    protected String getConcurrencyManagerName()
    {
        return "[BackupToLocal.ConcurrencyManager] BackupSet=" + backupSetName;
    }

    /**
     * Package-level access to the private manager, used by BackupJobListener to cancel it.
     */
    static VirtualMachineFile getManager(BackupToLocalTask btt)
    {
        return btt.manager;
    }

}
