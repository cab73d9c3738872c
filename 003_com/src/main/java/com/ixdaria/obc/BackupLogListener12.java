/*
 * Relays log events to a LotusNotesBackupTask. Message handlers (doLogInfo, doLogWarn, doLogError)
 * and report handlers (onFileSkip, onJobResume, onJobSkip) do nothing unless the task is running;
 * they write to the task's monitor and fire events through its event handler. Four handlers
 * (onFileStart, onFileEnd, onQuotaExceeded, onFileError) release the task's lock, stop its runner
 * and mark it cancelled, whatever the running state. The remaining handlers forward to the local
 * monitor when one exists. The runner's status string is the shared state: a warning never
 * replaces BS_STOP_SUCCESS_WITH_ERROR, while an error always overwrites.
 */
package com.ixdaria.obc;

class BackupLogListener12 extends AbstractLogListener
{
	/**
	 * The task whose monitor, event handler, lock, runner status and cancelled flag the handlers
	 * read or change.
	 */
	private final LotusNotesBackupTask backupSession;

	BackupLogListener12(LotusNotesBackupTask fcBackTask)
	{
		this.backupSession = fcBackTask;
	}

	public final void doLogInfo(LogEvent event)
	{
		// Events that arrive while the task is not running are dropped; the message and report
		// handlers all start with this check.
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		LotusNotesBackupTask.getMonitor(this.backupSession).logInfo(event.toString());
	}

	public final void doLogWarn(LogEvent event)
	{
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		LotusNotesBackupTask.getMonitor(this.backupSession).logWarn(event.toString());
		// The backup-log entry carries the event text as its key, with an empty value and index
		// -1.
		KeyValueEntry lcEntry = new KeyValueEntry();
		lcEntry.key = event.toString();
		lcEntry.value = "";
		lcEntry.index = -1;

		this.backupSession.eventHandler.fireLogBackupEvent(lcEntry);

		// A warning must not downgrade an error. If the status is already
		// BS_STOP_SUCCESS_WITH_ERROR it stays; any other value becomes
		// BS_STOP_SUCCESS_WITH_WARNING.
		if (!LotusNotesBackupTask.getBackupRunner(this.backupSession).status.equals("BS_STOP_SUCCESS_WITH_ERROR"))
		{
			LotusNotesBackupTask.getBackupRunner(this.backupSession).status = "BS_STOP_SUCCESS_WITH_WARNING";
		}

		this.backupSession.eventHandler.fireLogServerWarnEvent(event.toString());
	}

	public final void doLogError(LogEvent event)
	{
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		// An Exception payload contributes its message; any other payload falls back to the
		// event's own text. The same string then goes to the monitor, the backup-log entry and the
		// server-error event.
		Object lsErr = event.getPayload();
		String lsMsg;
		if (lsErr instanceof Exception)
		{
			lsMsg = ((Exception)lsErr).getMessage();
		}
		else
		{
			lsMsg = event.toString();
		}

		LotusNotesBackupTask.getMonitor(this.backupSession).logError(lsMsg);

		KeyValueEntry lcEntry = new KeyValueEntry();
		lcEntry.key = lsMsg;
		lcEntry.value = "";
		lcEntry.index = -1;

		this.backupSession.eventHandler.fireLogBackupEvent(lcEntry);

		this.backupSession.eventHandler.fireLogServerErrorEvent(lsMsg);
		// The error status is set last and without a check, so it replaces a warning set earlier.
		LotusNotesBackupTask.getBackupRunner(this.backupSession).status = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	/**
	 * Builds an ErrorReportDialog from the destination's host and login, the task's date string,
	 * the backup set name and the event text, then sends it through the event handler. The status
	 * is left unchanged.
	 */
	public final void onFileSkip(LogEvent event)
	{
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		BackupDestination lcDest = this.backupSession.context.getDestination();
		String lsHostname = lcDest.getHostname();
		String lsLogin = lcDest.getLoginName();

		String lsDate = LotusNotesBackupTask.getDateString(this.backupSession);
		String lsBackupset = LotusNotesBackupTask.getBackupSet(this.backupSession).getName();
		String lsError = event.toString();

		ErrorReportDialog lcDialog = new ErrorReportDialog(lsHostname, lsLogin, lsBackupset, lsDate, lsError, this.backupSession.context);
		lcDialog.send(this.backupSession.eventHandler);
	}

	/**
	 * Uses the same inputs as onFileSkip, but writes a WarnLogFile3 and then raises the status to
	 * warning unless it is already an error.
	 */
	public final void onJobResume(LogEvent event)
	{
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		BackupDestination lcDest = this.backupSession.context.getDestination();
		String lsHostname = lcDest.getHostname();
		String lsLogin = lcDest.getLoginName();

		String lsDate = LotusNotesBackupTask.getDateString(this.backupSession);
		String lsBackupset = LotusNotesBackupTask.getBackupSet(this.backupSession).getName();
		String lsError = event.toString();

		WarnLogFile3 lcWarnLog = new WarnLogFile3(lsHostname, lsLogin, lsBackupset, lsDate, lsError, this.backupSession.context);
		lcWarnLog.write(this.backupSession.eventHandler);

		if (!LotusNotesBackupTask.getBackupRunner(this.backupSession).status.equals("BS_STOP_SUCCESS_WITH_ERROR"))
		{
			LotusNotesBackupTask.getBackupRunner(this.backupSession).status = "BS_STOP_SUCCESS_WITH_WARNING";
		}
	}

	/**
	 * Logs a LogErrorRecord built from the same destination, date, backup set and event values;
	 * the status is not touched.
	 */
	public final void onJobSkip(LogEvent event)
	{
		if (!LotusNotesBackupTask.isRunning(this.backupSession))
		{
			return;
		}

		BackupDestination lcDest = this.backupSession.context.getDestination();
		String lsHostname = lcDest.getHostname();
		String lsLogin = lcDest.getLoginName();

		String lsDate = LotusNotesBackupTask.getDateString(this.backupSession);
		String lsBackupset = LotusNotesBackupTask.getBackupSet(this.backupSession).getName();
		String lsError = event.toString();

		LogErrorRecord lcErrorLog = new LogErrorRecord(lsHostname, lsLogin, lsBackupset, lsDate, lsError, this.backupSession.context);
		lcErrorLog.log(this.backupSession.eventHandler);
	}

	/**
	 * Runs without the running check. The lock is released, the runner (if any) is stopped with a
	 * localized BS_STOP_BY_SYSTEM_ERROR message that includes the event text, and the task is
	 * marked cancelled.
	 */
	public final void onFileStart(LogEvent event)
	{
		LotusNotesBackupTask.getLock(this.backupSession).unlock();

		// The runner may be null here, so stop is only called when one exists; the unlock and the
		// cancelled flag happen in both cases.
		if (LotusNotesBackupTask.getBackupRunner(this.backupSession) != null)
		{
			String lsErrorMsg = this.backupSession.messages.getMessage("BS_STOP_BY_SYSTEM_ERROR", event.toString());
			LotusNotesBackupTask.getBackupRunner(this.backupSession).stop(lsErrorMsg);
		}

		LotusNotesBackupTask.setCancelled(this.backupSession, true);
	}

	/**
	 * Same sequence as onFileStart, except that the stop reason is the plain key BS_STOP_BY_USER.
	 */
	public final void onFileEnd(LogEvent event)
	{
		LotusNotesBackupTask.getLock(this.backupSession).unlock();

		if (LotusNotesBackupTask.getBackupRunner(this.backupSession) != null)
		{
			LotusNotesBackupTask.getBackupRunner(this.backupSession).stop("BS_STOP_BY_USER");
		}

		LotusNotesBackupTask.setCancelled(this.backupSession, true);
	}

	/**
	 * Same unlock, stop and cancel sequence, with the reason BS_STOP_BY_QUOTA_EXCEEDED.
	 */
	public final void onQuotaExceeded(LogEvent event)
	{
		LotusNotesBackupTask.getLock(this.backupSession).unlock();

		if (LotusNotesBackupTask.getBackupRunner(this.backupSession) != null)
		{
			LotusNotesBackupTask.getBackupRunner(this.backupSession).stop("BS_STOP_BY_QUOTA_EXCEEDED");
		}

		LotusNotesBackupTask.setCancelled(this.backupSession, true);
	}

	/**
	 * Same unlock, stop and cancel sequence, with the reason BS_STOP_BY_SCHEDULER.
	 */
	public final void onFileError(LogEvent event)
	{
		LotusNotesBackupTask.getLock(this.backupSession).unlock();

		if (LotusNotesBackupTask.getBackupRunner(this.backupSession) != null)
		{
			LotusNotesBackupTask.getBackupRunner(this.backupSession).stop("BS_STOP_BY_SCHEDULER");
		}

		LotusNotesBackupTask.setCancelled(this.backupSession, true);
	}

	/**
	 * The display handlers check only that a local monitor exists, not that the task is running;
	 * this one passes the event text to showTimeout.
	 */
	public final void onTimeout(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			String lsDate = event.toString();
			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showTimeout(lsDate);
		}
	}

	public final void onProgress(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			String lsDate = event.toString();
			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showProgress(lsDate);
		}
	}

	public final void onLimit(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			String lsDate = event.toString();
			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showLimit(lsDate);
		}
	}

	public final void onQuota(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			String lsDate = event.toString();
			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showQuota(lsDate);
		}
	}

	public final void onSnapshot(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			String lsDate = event.toString();
			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showSnapshot(lsDate);
		}
	}

	/**
	 * The payload must be a FileEvent, otherwise the cast throws ClassCastException. Its node,
	 * path and size go to the matching show method; onSplit, onRename, onMove and onCopy follow
	 * the same pattern.
	 */
	public final void onMerge(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			FileEvent eve = (FileEvent) event.getPayload();
			BackupFile rec = eve.getNode();
			String ldDate = eve.getPath();
			long liBytes = eve.getSize();

			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showMerge(rec, ldDate, liBytes);
		}
	}

	public final void onSplit(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			FileEvent eve = (FileEvent) event.getPayload();
			BackupFile rec = eve.getNode();
			String ldDate = eve.getPath();
			long liBytes = eve.getSize();

			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showSplit(rec, ldDate, liBytes);
		}
	}

	public final void onRename(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			FileEvent eve = (FileEvent) event.getPayload();
			BackupFile rec = eve.getNode();
			String ldDate = eve.getPath();
			long liBytes = eve.getSize();

			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showRename(rec, ldDate, liBytes);
		}
	}

	public final void onMove(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			FileEvent eve = (FileEvent) event.getPayload();
			BackupFile rec = eve.getNode();
			String ldDate = eve.getPath();
			long liBytes = eve.getSize();

			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showMove(rec, ldDate, liBytes);
		}
	}

	public final void onCopy(LogEvent event)
	{
		if (LotusNotesBackupTask.getLocalMonitor(this.backupSession) != null)
		{
			FileEvent eve = (FileEvent) event.getPayload();
			BackupFile rec = eve.getNode();
			String ldDate = eve.getPath();
			long liBytes = eve.getSize();

			LotusNotesBackupTask.getLocalMonitor(this.backupSession).showCopy(rec, ldDate, liBytes);
		}
	}
}
