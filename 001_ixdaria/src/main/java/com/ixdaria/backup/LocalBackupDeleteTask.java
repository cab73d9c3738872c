/*
 * Runs a delete of local backup data and turns its results into progress-monitor notifications and
 * activity-log lines. One constructor deletes a whole backup set through LocalBackupSetOpener. The
 * other opens the set read-write and deletes a selection through DeleteWorker, so each instance
 * holds just one of the two. doDelete starts that job, then polls its success and failure lists
 * and forwards only entries not seen before, until the job reports finished or stop() is called.
 * The package-private fields are shared with DeleteEventListener, DeleteProgressListener and
 * LocalBackupSetOpener, which write the log, update the monitor and set stopMessage.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.Gate;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

public class LocalBackupDeleteTask implements Runnable
{
    /**
     * Localized messages shared by this class and its listeners for all log and progress text.
     */
    static final ObcRes messages = JobContext.getResources();

    /**
     * Read once when the class loads. It is true only if the system property equals true, ignoring
     * case, and it turns on stack traces and extra log detail.
     */
    static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.action.DeleteLocalBackupFileCmd.debug"));

    private static Comparator itemComparator = new DeleteItemComparator();

    private DeleteWorker deleteTask;

    private LocalBackupSetOpener localOpener;

    private EventListener progressListener = new DeleteProgressListener(this);

    EventListener eventListener = new DeleteEventListener(this);

    ActivityLog reporter;

    private boolean stopRequested = false;

    RestoreEvent progressMonitor;

    private Gate pauser;

    /**
     * setIndex and itemIndex count how many success and failure entries have already been
     * forwarded, so each poll sends only new ones.
     */
    private int setIndex = 0;

    private int itemIndex = 0;

    private ArrayList pendingSets = new ArrayList();

    private ArrayList pendingItems = new ArrayList();

    /**
     * Closing message. It starts as plain success and is changed by stop() or by
     * DeleteProgressListener when a delete fails.
     */
    String stopMessage = messages.getMessage("RS_DELETE_STOP_SUCCESS");

    private com.ixdaria.obc.core.bset.file.BackupSetStore backupSetHandle = null;
    
    EventHandler eventDispatcher = new EventHandler();
    
    /**
     * Whole-set delete: leaves deleteTask null and builds the opener, which looks up the set's
     * name at once.
     */
    public LocalBackupDeleteTask(JobContext ctx, String backupDest, String setName, String ownerId, RestoreEvent progressMonitor)
    {
        this.progressMonitor = progressMonitor;
        reporter = new ActivityLog(setName, ownerId, ctx);
        localOpener = new LocalBackupSetOpener(this, ctx, backupDest, setName, progressMonitor);
    }

    public LocalBackupDeleteTask(JobContext ctx, DecryptSet set, DeleteFilter filter, String backupDest, RestoreEvent progressMonitor)
            throws AccessException, AccessDeniedException
    {
        this.progressMonitor = progressMonitor;

        ConfigurationFile config = ctx.getConfiguration();
        String adminId = config.getAdminId();
        String adminPwd = config.getAdminPassword();
        String savePath = new File(set.getPath()).getParent();
        String setName = set.getName();
        String setOwner = set.getOwner();
        List incl = set.getIncludedFiles();
        List excl = set.getExcludedFiles();
        List selectedFiles = new ArrayList();
        List skippedFiles = new ArrayList();
        // Each selected and excluded entry is flattened into one string of full path, backup job,
        // in-backup-job and type, joined with no separator.
        for (int d = 0; d < incl.size(); d++)
        {
            SelectedFile item = (SelectedFile) incl.get(d);
            selectedFiles.add(item.getFullPath() + item.getBackupJob() + item.getInBackupJob() + item.getType());
        }
        for (int e = 0; e < excl.size(); e++)
        {
            SelectedFile item = (SelectedFile) excl.get(e);
            skippedFiles.add(item.getFullPath() + item.getBackupJob() + item.getInBackupJob() + item.getType());
        }
        String filterType = "";
        String includeSet = "";
        String justCurrentHighest = "";
        String lastModificationTime = "";
        // Without a filter every filter field stays empty; with one, the filter type is F and the
        // filter's settings are copied.
        if (filter != null)
        {
            filterType = "F";
            includeSet = filter.getIncludeSet();
            justCurrentHighest = filter.getJustCurrentHighest();
            lastModificationTime = filter.getLastModificationTime();
        }

        String setDisplayType = set.getType();
        Locale locale = LocalizedResources.getLocale(ctx.getConfiguration().getLanguage());

        backupSetHandle = (com.ixdaria.obc.core.bset.file.BackupSetStore) JobContext.backupSetFactory.open(
        																				 new File(set.getPath()).getParent(),
                                                                                         set.getName(),
                                                                                         set.getEncryptionKey(),
                                                                                         "rw",
                                                                                         eventDispatcher);
        
        // The last argument is true only for a VMware Virtualization set whose app version is
        // APPVERSION_VCENTER.
        DeleteRequest deleteRequest = new DeleteRequest(adminId, adminPwd, savePath, setName, setOwner, selectedFiles, skippedFiles, filterType, includeSet, justCurrentHighest, lastModificationTime, locale, setDisplayType, null, null, null, null,
                                                  backupSetHandle, null, null, null, "VMware Virtualization".equals(set.getType()) && "APPVERSION_VCENTER".equals(set.getAppVersion()));

        // If the lookup or the worker constructor throws, created stays false and the finally
        // block closes the handle opened above before the exception leaves the constructor.
        boolean created = false;
        try
        {
            BackupSetEntry req = LocalBackupSetLookup.find(ctx, set.getPath(), setName);
            deleteTask = new DeleteWorker(deleteRequest, req.getName());
            created = true;
        } finally
        {
            if (!created)
            {
                try
                {
                    JobContext.backupSetFactory.close(backupSetHandle);
                } catch (Exception e)
                {
                    if (debugEnabled)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        reporter = new ActivityLog(setName, setOwner, ctx);
    }

    public void run()
    {
        doDelete();
    }

    protected void doDelete()
    {
        // Listeners are registered before the job starts and are removed only in the finally
        // block.
        reporter.start();
        progressMonitor.addListener(progressListener);
        eventDispatcher.addListener(eventListener);

        try
        {
            resetState();
            // startTasks always returns true, so the polling loop always runs.
            if (startTasks())
            {
                pauser = new Gate();
                // A new gate is made for each run, and stop() calls open() on it; before this line
                // is reached, stop() can only set the flag.
                pauser.awaitOpen(5000L);
                // Poll the results until the running task reports that it is finished
                while (!stopRequested)
                {
                    try
                    {
                        // A failing poll is swallowed, printed only in debug mode, and the loop
                        // goes on polling.
                        processQueue();
                    } catch (Exception ex)
                    {
                        if (debugEnabled)
                        {
                            ex.printStackTrace();
                        }
                    }
                    pauser.awaitOpen(2000L);
                }
            }
        } catch (Exception e)
        {
            if (debugEnabled)
            {
                e.printStackTrace();
            }
        } finally
        {
            try
            {
                if (backupSetHandle != null)
                {
                    JobContext.backupSetFactory.close(backupSetHandle);
                }
            } catch (Exception e)
            {
                if (debugEnabled)
                {
                    e.printStackTrace();
                }
            }            
            // The final report is sent while both listeners are still attached; their removal
            // follows it.
            reportResult(stopMessage);
            reporter.close();
            eventDispatcher.removeListener(eventListener);
            progressMonitor.removeListener(progressListener);
            progressMonitor.setStatus("");
        }

    }

    private boolean startTasks()
    {
        String message = messages.getMessage("RS_DELETE_CMD_START_MSG");

        progressMonitor.notifyProgress(message);
        progressMonitor.setCurrentAction(message, "");

        if (deleteTask != null)
            deleteTask.start();
        if (localOpener != null)
            localOpener.run();

        return true;
    }

    private void processQueue()
    {
        if (deleteTask != null)
        {
            // Each poll takes the job's current lists afresh, and the indexes below skip entries
            // already forwarded. With 3 successes and setIndex 1, entries 1 and 2 are sent and
            // setIndex becomes 3.
            pendingSets = deleteTask.getSuccessList();
            pendingItems = deleteTask.getFailureList();
        }
        if (localOpener != null)
        {
            pendingSets = localOpener.getSuccessList();
            pendingItems = localOpener.getFailureList();
        }

        ArrayList combinedList = new ArrayList();
        while (setIndex < pendingSets.size())
        {
            DeleteResult item = (DeleteResult) pendingSets.get(setIndex);
            // Entries from the success list are wrapped as not failed, and those from the failure
            // list as failed.
            DeleteItem deleteItem = new DeleteItem(item, "", false);
            combinedList.add(deleteItem);

            setIndex++;
        }
        while (itemIndex < pendingItems.size())
        {
            DeleteResult item = (DeleteResult) pendingItems.get(itemIndex);
            DeleteItem deleteItem = new DeleteItem(item, "", true);
            combinedList.add(deleteItem);

            itemIndex++;
        }

        // Within one poll, items are sent in ascending fail-code order, with successes and
        // failures mixed.
        Collections.sort(combinedList, itemComparator);
        for (int i = 0; i < combinedList.size(); i++)
        {
            DeleteItem item = (DeleteItem) combinedList.get(i);
            if (item.isFailed())
            {
                progressMonitor.notifyFailure(item);
            } else
            {
                progressMonitor.notifyProgress(item);
            }
        }

        // The finished check comes after dispatch, so the batch read in this poll is sent before
        // the loop ends.
        if (deleteTask != null && deleteTask.isFinished())
        {
            stopRequested = true;
        }
        if (localOpener != null && localOpener.isFinished())
        {
            stopRequested = true;
        }
    }

    private void resetState()
    {
        pendingSets.clear();
        pendingItems.clear();
        setIndex = 0;
        itemIndex = 0;
    }

    public void stop()
    {
        if (deleteTask != null)
        {
            // Interrupts the worker and sets its stopped flag. A whole-set opener is not
            // interrupted; only the polling loop is told to end.
            deleteTask.interrupt();
            deleteTask.setStopped(true);
        }
        stopMessage = messages.getMessage("RS_DELETE_STOP_BY_USER");
        stopRequested = true;
        if (pauser != null)
        {
            pauser.open();
        }
    }

    private void reportResult(String message)
    {
        // Chooses failure or progress by comparing with the error text that DeleteProgressListener
        // sets, so a run ends with a failure notice only when stopMessage still holds that text.
        if (messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR").equals(message))
        {
            progressMonitor.notifyFailure(message);
        } else
        {
            progressMonitor.notifyProgress(message);
        }
        progressMonitor.setCurrentAction(message, "");
    }

}
