/*
 * Routes a backup task's log and file events to the task's progress tracker, event dispatcher,
 * status writer and log writer, all reached through static accessors on LocalBackupSetTask2.
 * Warnings and errors are both logged and also fired to the dispatcher as KeyValueEntry objects
 * with an empty value and index -1. The stopStatusKept flag is set by errors, onFileStart and
 * onFileEnd, and it stops later warnings from overwriting the stop status already written. The
 * remaining handlers forward only when the task has a log writer, so without one those events are
 * dropped.
 */
package com.ixdaria.obc;

class BackupLogListener extends AbstractLogListener
{
	/**
	 * Task whose tracker, writers and dispatcher every handler reaches; it is set once, in the
	 * constructor.
	 */
	private final LocalBackupSetTask2 owner;

	/**
	 * Once true, doLogWarn no longer writes its warning status. It is volatile so that a value set
	 * on one thread is seen by handlers running on other threads, and nothing in this class resets
	 * it to false.
	 */
	private volatile boolean stopStatusKept;

	BackupLogListener(LocalBackupSetTask2 owner)
	{
		this.owner = owner;
	}

	/**
	 * Only logs to the progress tracker; unlike warnings and errors, nothing is fired to the
	 * dispatcher or written as a stop status.
	 */
	public final void doLogInfo(PayloadEvent input)
	{
		LocalBackupSetTask2.getProgressTracker(owner).logInfo(input.toString());
	}

	/**
	 * Logs the warning, fires it as an entry with empty value and index -1, and records a warning
	 * stop status when a status writer exists and no error or stop has been recorded.
	 */
	public final void doLogWarn(PayloadEvent input)
	{
		LocalBackupSetTask2.getProgressTracker(owner).logWarn(input.toString());

		KeyValueEntry entry = new KeyValueEntry();

		entry.key = input.toString();
		entry.value = "";
		entry.index = -1;

		owner.eventDispatcher.fireLogBackupEvent(entry);
		if (!stopStatusKept && LocalBackupSetTask2.getStatusWriter(owner) != null)
		{
			LocalBackupSetTask2.getStatusWriter(owner).writeStopStatus("BS_STOP_SUCCESS_WITH_WARNING");
		}
	}

	public final void doLogError(PayloadEvent input)
	{
		// An Exception payload contributes only its getMessage(), which can be null; any other
		// payload uses the event's toString().
		Object payload = input.getPayload();
		String output;

		if ((payload instanceof Exception))
		{
			output = ((Exception) payload).getMessage();
		}
		else
		{
			output = input.toString();
		}
		LocalBackupSetTask2.getProgressTracker(owner).logError(output);
		// Set before the status write, so any later warning leaves the error status in place. An
		// error status itself is written whether or not the flag was already set.
		stopStatusKept = true;

		KeyValueEntry entry = new KeyValueEntry();

		entry.key = output;
		entry.value = "";
		entry.index = -1;

		owner.eventDispatcher.fireLogBackupEvent(entry);
		if (LocalBackupSetTask2.getStatusWriter(owner) != null)
		{
			LocalBackupSetTask2.getStatusWriter(owner).writeStopStatus("BS_STOP_SUCCESS_WITH_ERROR");
		}
	}

	public final void onFileStart(PayloadEvent input)
	{
		// Marks the owning task stopped and sets stopStatusKept, so warnings that follow do not
		// replace this stop status.
		LocalBackupSetTask2.setStopped(owner, true);
		stopStatusKept = true;

		if (LocalBackupSetTask2.getStatusWriter(owner) != null)
		{
			LocalBackupSetTask2.getStatusWriter(owner).writeStopStatus("BS_STOP_BY_SYSTEM_ERROR");
		}
	}

	public final void onFileEnd(PayloadEvent input)
	{
		// Same sequence as onFileStart, but with a different stop status string.
		LocalBackupSetTask2.setStopped(owner, true);
		stopStatusKept = true;

		if (LocalBackupSetTask2.getStatusWriter(owner) != null)
		{
			LocalBackupSetTask2.getStatusWriter(owner).writeStopStatus("BS_STOP_BY_USER");
		}
	}

	public final void onTimeout(PayloadEvent input)
	{
		// From here on, each handler does nothing when the task has no log writer; the text passed
		// on comes from the event's toString().
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			String s = input.toString();

			LocalBackupSetTask2.getLogWriter(owner).logTimeout(s);
		}
	}

	public final void onProgress(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			String s = input.toString();

			LocalBackupSetTask2.getLogWriter(owner).logProgress(s);
		}
	}

	public final void onLimit(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			String s = input.toString();

			LocalBackupSetTask2.getLogWriter(owner).logLimit(s);
		}
	}

	public final void onQuota(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			String s = input.toString();

			LocalBackupSetTask2.getLogWriter(owner).logQuota(s);
		}
	}

	public final void onSnapshot(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			String s = input.toString();

			LocalBackupSetTask2.getLogWriter(owner).logSnapshot(s);
		}
	}

	/**
	 * The payload must be a FileEvent or the cast throws. Its path is passed as the backup set
	 * name and its size as the thread id; the same holds for split, rename, move and copy.
	 */
	public final void onMerge(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			FileEvent entry = (FileEvent) input.getPayload();

			BackupFile job = entry.getNode();

			String backupSetName = entry.getPath();
			long threadId = entry.getSize();

			LocalBackupSetTask2.getLogWriter(owner).logMerge(job, backupSetName, threadId);
		}
	}

	public final void onSplit(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			FileEvent entry = (FileEvent) input.getPayload();

			BackupFile job = entry.getNode();

			String backupSetName = entry.getPath();
			long threadId = entry.getSize();

			LocalBackupSetTask2.getLogWriter(owner).logSplit(job, backupSetName, threadId);
		}
	}

	public final void onRename(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			FileEvent entry = (FileEvent) input.getPayload();

			BackupFile job = entry.getNode();

			String backupSetName = entry.getPath();
			long threadId = entry.getSize();

			LocalBackupSetTask2.getLogWriter(owner).logRename(job, backupSetName, threadId);
		}
	}

	public final void onMove(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			FileEvent entry = (FileEvent) input.getPayload();

			BackupFile job = entry.getNode();

			String backupSetName = entry.getPath();
			long threadId = entry.getSize();

			LocalBackupSetTask2.getLogWriter(owner).logMove(job, backupSetName, threadId);
		}
	}

	public final void onCopy(PayloadEvent input)
	{
		if (LocalBackupSetTask2.getLogWriter(owner) != null)
		{
			FileEvent entry = (FileEvent) input.getPayload();

			BackupFile job = entry.getNode();

			String backupSetName = entry.getPath();
			long threadId = entry.getSize();

			LocalBackupSetTask2.getLogWriter(owner).logCopy(job, backupSetName, threadId);
		}
	}
}
