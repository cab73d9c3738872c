/*
 * Replication job run by RpsSender. Each doAction first checks for the weekly resync window, then
 * refreshes the not-yet-logged files, then replicates the unsynced files. Flags record which steps
 * are done and persist across runs: the refresh step runs only until it succeeds, while the
 * replication step is reset after every run and repeats each time. stopJob sets stopped, which
 * makes both steps return early, and cancels whichever scanner task is running.
 */
package com.ixdaria.obc;

import java.util.Calendar;

class RpsSenderJob extends RpsSender
{
    private long lastRunTime = 0;
    /**
     * Starts one day in the past, so the 24-hour guard in resetWeeklyState does not block the
     * first Sunday-noon check.
     */
    private long lastFullSyncTime = System.currentTimeMillis() - 86400000L;

    /*  State.
     */
    private boolean unloggedFileSynced;
    private boolean replicatedUnsynced;
    private boolean replicated;

    /**
     * The running scanner, kept so stopJob can cancel it; it is null between steps.
     */
    private FileSelectionScanner currentTask;

    private FileBackedSession jobInfo;
    private FileStore serverInfo;

    public RpsSenderJob(AbstractFileSet fileSet, LogEventDispatcher eventDispatcher)
    {
        super(60100L, fileSet, eventDispatcher, null);
        jobInfo = fileSet.getRoot();
        serverInfo = jobInfo.getSession();

        // A session that is not initialized, or a file set whose flags are -1, starts with every
        // step pending; otherwise all steps are marked done and wait for the weekly reset.
        if (!serverInfo.isInitialized())
        {
            unloggedFileSynced = false;
            replicatedUnsynced = false;
            replicated = false;
        }
        else if (fileSet.getFlags() == -1)
        {
            unloggedFileSynced = false;
            replicatedUnsynced = false;
            replicated = false;
        }
        else
        {
            unloggedFileSynced = true;
            replicatedUnsynced = true;
            replicated = true;
        }
    }

    public final AbstractFileSet getJobSource()
    {
        return fileSet;
    }

    private final void resetWeeklyState()
    {
        int FULL_SYNC_DAY = 1;
        int FULL_SYNC_HOUR = 12;

        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int time = now.get(Calendar.HOUR_OF_DAY);

        // Calendar.SUNDAY is 1, so this matches any time from 12:00 to 12:59 on Sunday; the
        // 24-hour check below limits the reset to once in that hour.
        if (day == FULL_SYNC_DAY && time == FULL_SYNC_HOUR) /* sundays @ midday 12 */
        {
            if (System.currentTimeMillis() - lastFullSyncTime < 86400000L)
            {
                return;
            }
            dispatcher.fireInfo("[WeeklyJob] Resyncing all files again");
            lastFullSyncTime = System.currentTimeMillis();

            unloggedFileSynced = false;
            replicatedUnsynced = false;
            replicated = false;
            // Clearing the flags makes the next refresh and replication run again, and the shared
            // static lastReplicatedSeq in ReplicateLogAction is set back to -1 too.
            ReplicateLogAction.lastReplicatedSeq = -1;
        }
    }

    /**
     *  Refreshes the files that have not been logged yet, unless already done.
     */
    public final void refreshUnloggedFile()
    {
        if (stopped)
        {
            return;
        }
        else
        {
            if (unloggedFileSynced)
            {
                return;
            }
        }
        String tag = "[RPSSender.refreshUnloggedFile]";
        dispatcher.fireStartRefreshFile(tag);

        currentTask = new UnloggedFileRefresher(fileSet, dispatcher);
        try
        {
            // The flag is set only after scan returns normally. On failure it stays false, so the
            // next doAction tries again; before the error is fired, the method waits 10 seconds.
            currentTask.scan();
            unloggedFileSynced = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            unloggedFileSynced = false;

            String errorMsg = new StringBuffer().append(tag).append("[Exception] ").append(e.getMessage()).toString();

            Sleeper pause = new Sleeper();
            pause.await(10000);

            LocalizedException2 ex = new LocalizedException2(errorMsg);
            dispatcher.fireError(ex);
        }
        finally
        {
            dispatcher.fireEndRefreshFile(tag);
            // Runs on both paths while currentTask still refers to the scanner, and reports the
            // path it reached.
            dispatcher.fireInfo(currentTask.getCurrentPath());
        }
        currentTask = null;

        Sleeper pause = new Sleeper();
        pause.await(1000);
    }

    /**
     *  Replicates the unsynced files once the unlogged files have been refreshed, unless already done.
     */
    public final void replicateFileUnsync()
    {
        if (stopped)
        {
            return;
        }
        // Replication waits until the unlogged-file refresh has succeeded at least once since
        // construction or the last weekly reset.
        if (!unloggedFileSynced)
        {
            return;
        }
        if (replicatedUnsynced)
        {
            return;
        }
        String tag = "[RPSSender.ReplicateFileUnsync]";
        dispatcher.fireStartReplicateFileUnsync(tag);

        currentTask = new UnsyncRefreshTask(fileSet, dispatcher);
        try
        {
            currentTask.scan();
            replicatedUnsynced = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            replicatedUnsynced = false;

            String errorMsg = new StringBuffer().append("[RPSSender.replicateFileUnsync][Exception] ").append(e.getMessage()).toString();

            LocalizedException2 ex = new LocalizedException2(errorMsg);
            dispatcher.fireError(ex);
        }
        finally
        {
            dispatcher.fireEndReplicateFileUnsync(tag);
            dispatcher.fireInfo(currentTask.getCurrentPath());
        }
        currentTask = null;

        Sleeper pause = new Sleeper();
        pause.await(1000);
    }

    protected final void startJob()
    {
        stopped = false;
        jobThread = Thread.currentThread();
        dispatcher.fireThreadStart(Thread.currentThread());
        this.doAction();
    }

    public final void doAction()
    {
        try
        {
            resetWeeklyState(); // For weekly resync job
            refreshUnloggedFile();
            replicateFileUnsync();

            // Reset after every run so replicateFileUnsync runs again on the next doAction, unlike
            // the refresh flag.
            replicatedUnsynced = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String errorMsg = new StringBuffer().append("[RPSSender.doAction] ").append(e.getMessage()).toString();
            LocalizedException2 ex = new LocalizedException2(errorMsg);
            dispatcher.fireError(ex);
        }
    }

    public final void stopJob()
    {
        stopped = true;
        // currentTask is read once into a local, so it cannot turn null between the check and
        // cancel while the job thread finishes a step.
        FileSelectionScanner task = currentTask;
        if (task != null)
        {
            task.cancel();
        }
        super.stopJob();
    }

    protected final void onJobEnd()
    {
        dispatcher.fireThreadEnd(Thread.currentThread());
    }
}
