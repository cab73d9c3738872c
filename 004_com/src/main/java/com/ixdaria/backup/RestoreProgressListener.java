/*
 * Turns backup events into RestoreJob state and progress display updates. Warning, error and abort
 * events set the owner's stopStatus message key. File-size and file-downloaded events feed the
 * progress message. Verify events recompute percentage, throughput, remaining time and file counts
 * from the owner's totals.
 */
package com.ixdaria.backup;

class RestoreProgressListener
	extends BackupEventAdapter
{
	private final RestoreJob owner;

	private RestoreProgressListener(RestoreJob j)
	{
		owner = j;
	}

    public final void doLogWarn(ValueEvent e)
    {
        owner.stopStatus = "RESTORE_STOP_SUCCESS_WITH_WARNING";
    }

    public final void doLogError(ValueEvent e)
    {
        owner.stopStatus = "RESTORE_STOP_SUCCESS_WITH_ERROR";
    }

    /**
     * Marks the owner stopped and clears any status text on its display.
     */
    public final void onRestoreAborted(ValueEvent e)
    {
        owner.stopStatus = "RESTORE_STOP_BY_USER";
        RestoreJob.setStopped(owner, true);
        if (RestoreJob.getStatusDisplay(owner) != null)
            RestoreJob.getStatusDisplay(owner).setStatusText("");
    }

	/**
	 * Stores the size that the next onRestoreProgress message reports; the event value must be a
	 * Long.
	 */
	public final void doSetCurrentFileSize(ValueEvent e)
	{
		RestoreJob.setCurrentFileSize(owner, (Long)e.getValue());
	}

	public final void onRestoreProgress(ValueEvent e)
	{

		String filePath = e.toString();
		String shortFile = RestoreJob.getMessages().formatMessage("RESTORE_MGR_FILE_DOWNLOADED", filePath,
					SizeFormatter.format(RestoreJob.getCurrentFileSize(owner)));
            
		owner.progress.showMessage(shortFile);

	}

	public final void onRestoreVerify(ValueEvent e)
	{

		if ((e != null) && (RestoreJob.getTotalSize(owner) >= 0)) {

			// A value of -1 keeps the previous downloaded size, so only the derived figures are
			// refreshed.
			if (!(((Long) e.getValue()).longValue() == -1))
				RestoreJob.setDownloadedSize(owner, (Long) e.getValue());

			// The percentage stays unchanged until something has been downloaded; for example, 50
			// of 200 bytes gives 25.0.
			RestoreJob.setPercentage(owner, (RestoreJob.getDownloadedSize(owner) > 0) ? ((RestoreJob.getDownloadedSize(owner) / (float) RestoreJob.getTotalSize(owner)) * 100)
					: RestoreJob.getPercentage(owner));

			Log.debugTag("doSetRestoreDialog", " download size" + RestoreJob.getDownloadedSize(owner));
			Log.debugTag("doSetRestoreDialog", " Total download size" + RestoreJob.getTotalSize(owner));

			owner.progress.updatePercentage(new Float(RestoreJob.getPercentage(owner)));

			// Rates use whole seconds since the start, so during the first second both rates are
			// 0. For example, 3000 bytes over 10 s gives 300 bytes/s and 2400 bits/s.
			long duration = (System.currentTimeMillis() - RestoreJob.getStartTime(owner)) / 1000;
			long transferRate = (duration > 0) ? (RestoreJob.getDownloadedSize(owner) / duration) : 0;
			long bits = (duration > 0) ? ((RestoreJob.getDownloadedSize(owner) * 8) / duration) : 0;
			long remaining = RestoreJob.getTotalSize(owner) - RestoreJob.getDownloadedSize(owner);
			long remainingTime = (transferRate > 0) ? (remaining / transferRate) : 0;
			// A nonzero remainder never shows 0 seconds: 100 bytes left at 300 bytes/s divides
			// down to 0 and is raised to 1.
			remainingTime = (remainingTime == 0) ? ((remaining > 0) ? 1 : 0) : remainingTime;

			RemainingEstimate thisChange = new RemainingEstimate();

			thisChange.remainingTime = remainingTime;
			thisChange.remainingSize = remaining;

			owner.progress.updateRemaining(thisChange);

			TransferStats thisStats = new TransferStats();

			thisStats.transferredSize = RestoreJob.getDownloadedSize(owner);

			thisStats.fileCount = new Integer(RestoreJob.getFileCount(owner)).longValue();
			thisStats.totalFileCount = new Integer(RestoreJob.getTotalFileCount(owner)).longValue();

			owner.progress.updateTransferStats(thisStats);

			owner.progress.updateBitRate(new Long(bits));
		}
	}
}
