package com.ixdaria.obc;

/**
 * <b>Log Listener</b>
 * 
 * This class defines an object that captures log events of a backup set and records the
 * resulting stop status in the associated backup set object. Stop events also stop the
 * backup set's runner.
 */
class BackupSetStopListener extends LogAdapter
{
    /** Backup set object the logger is associated with */
    private final BackupSetTask owner;

    /**
     * Creates a logger to be associated with the given backup set object.
     * 
     * @param backupSet
     *            Backup set object the logger is associated with
     */
    BackupSetStopListener(BackupSetTask backupSet)
    {
        owner = backupSet;
    }

    public final void doLogWarn(LogEvent event)
    {
        // Nothing to do
    } // doLogWarn

    public final void doLogError(LogEvent event)
    {
        // An error only records the status; the runner keeps going.
        owner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
    } // doLogError

    public final void onStopWithWarning(LogEvent event)
    {
        // Error status wins: a later warning stop never downgrades it.
        if (!"BS_STOP_SUCCESS_WITH_ERROR".equals(owner.stopStatus))
        {
            owner.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
        } // if
    } // onStopWithWarning

    public final void onStopWithError(LogEvent event)
    {
        owner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
    } // onStopWithError

    /**
     * Stop handlers set the status, then the stopped flag, then ask the runner to stop.
     */
    public final void onStopByScheduler(LogEvent event)
    {
        owner.stopStatus = "BS_STOP_BY_SCHEDULER";
        BackupSetTask.setStopped(owner, true);

        BackupSetTask.getRunner(owner).requestStop();
    } // onStopByScheduler

    public final void onStopByUser(LogEvent event)
    {
        owner.stopStatus = "BS_STOP_BY_USER";
        BackupSetTask.setStopped(owner, true);

        if (BackupSetTask.getProgressDisplay(owner) != null)
        {
            // Clears the progress text, skipped when no display is attached.
            BackupSetTask.getProgressDisplay(owner).setMessage("");
        } // if

        BackupSetTask.getRunner(owner).requestStop();
    } // onStopByUser

    /**
     * Leaves stopStatus as earlier events set it.
     */
    public final void onStopped(LogEvent event)
    {
        BackupSetTask.setStopped(owner, true);

        BackupSetTask.getRunner(owner).requestStop();
    } // onStopped

    public final void onStillRunning(LogEvent event)
    {
        owner.stopStatus = "BS_STILL_RUNNING";
        BackupSetTask.setStopped(owner, true);

        BackupSetTask.getRunner(owner).requestStop();
    } // onStillRunning

    public final void onStopByQuotaExceeded(LogEvent event)
    {
        owner.stopStatus = "BS_STOP_BY_QUOTA_EXCEEDED";
        BackupSetTask.setStopped(owner, true);

        BackupSetTask.getRunner(owner).requestStop();
    }

    public final void onUserNotExist(LogEvent event)
    {
        owner.stopStatus = "USER_NOT_EXIST";
        BackupSetTask.setStopped(owner, true);

        BackupSetTask.getRunner(owner).requestStop();
    }
}
