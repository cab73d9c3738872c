package com.ixdaria.obc;

/**
 * Contains the file selection scanner setting to do unsynchronized update.
 */
class UnsyncRefreshTask extends FileSelectionScanner
{
	// --Constructor-----------------------------------------
	/**
	 * Main constructor.
	 */
	public UnsyncRefreshTask(AbstractFileSet fileSet, LogEventDispatcher eventSource)
	{
		super(fileSet, eventSource);

		// Setup the filter and log entry list according to the job.
		this.setIncludeList(fileSet.getChildren());
		this.setSecondaryList(fileSet.getItems());
		this.setExcludeList(fileSet.getEntries());
	}

	// --Abstract methods------------------------------------
	/**
	 * Process the scan start event.
	 */
	protected final void onScanStart() throws LocalizedException2
	{
		if (RpsConfig.DEBUG) options.fireDebug(" Started refreshing logged files in UNSYNC mode");

		try
		{
			fileSystem.setSyncMode(false);
			// The flags and sync mode are saved before scanning; a BackupException3 is rethrown as
			// LocalizedException2 with its message.
			context.setFlags((short) -1);
			context.save();
		}
		catch (BackupException exception)
		{
			throw new LocalizedException2(exception.getMessage());
		}
	}

	/**
	 * Process the scan end event.
	 */
	protected final void onScanEnd()
	{
		if (RpsConfig.DEBUG) options.fireDebug(" Finished refreshing logged files in UNSYNC mode");
	}

	/**
	 * Skip a file that was modified within the last minute.
	 */
	protected final boolean isUnchanged(String path, long fileTime, long fileSize, long timeLimit)
	{
		// Give sometime for the file update to complete
		long age = System.currentTimeMillis() - fileTime;

		// Returning true treats the file as unchanged. A file written 30 s ago has age 30000 and
		// is skipped; age 60000 is still skipped; a future time (age 0 or less) is not.
		if (age <= 60000 && age > 0)
		{
			options.fireInfo("Skipping '" + path + "' because is being updated.");
			return true;
		}

		return false;
	}
}
