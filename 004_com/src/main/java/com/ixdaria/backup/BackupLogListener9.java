/*
 * Turns log, report, stop and local-backup events into actions on the MssqlUploadCmd that owns it.
 * Every method reads or changes the command's state through MssqlUploadCmd's static accessors,
 * passing the stored owner. The log and report methods do nothing once the command is not running.
 * The log methods also raise the task's result code, with an error outranking a warning. The four
 * stop methods cancel the command's sleeper and waiter, record a stop reason and ask the command
 * to stop. The remaining methods forward to the local log only when one exists.
 */
package com.ixdaria.backup;

/**
 * Log and event listener defined to log actions during the life time of
 * MssqlUploadCmd.
 */
class BackupLogListener9 extends LogEventAdapter
{
	/**
	 * The command whose log, events, task and stop flag every method here reads or changes.
	 */
	private final MssqlUploadCmd owner;

	/**
	 * MssqlUploadCmd instance
	 */
	BackupLogListener9(MssqlUploadCmd owner)
	{
		this.owner = owner;
	}

	/**
	 * Log info messages while the command is running.
	 * 
	 * @param evt ValueEvent
	 */
	public final void doLogInfo(ValueEvent evt)
	{
		// Events that arrive while the command is not running are dropped rather than logged.
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		MssqlUploadCmd.getBackupLog(owner).logInfo(evt.toString());
	}

	/**
	 * Log warning messages and display to client.
	 * 
	 * @param evt ValueEvent
	 */
	public final void doLogWarn(ValueEvent evt)
	{
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		MssqlUploadCmd.getBackupLog(owner).logWarn(evt.toString());
		// The warning text also goes to the backup log channel, with an empty detail and level -1.
		LogEvent logEvent = new LogEvent();
		logEvent.message = evt.toString();
		logEvent.detail = "";
		logEvent.level = -1;
		MssqlUploadCmd.getEvent(owner).fireLogBackupEvent(logEvent);
		// A warning never downgrades an error: once doLogError has set BS_STOP_SUCCESS_WITH_ERROR,
		// the code stays as it is; any other code becomes BS_STOP_SUCCESS_WITH_WARNING.
		if (!MssqlUploadCmd.getSqlTask(owner).resultCode.equals("BS_STOP_SUCCESS_WITH_ERROR"))
		{
			MssqlUploadCmd.getSqlTask(owner).resultCode = ("BS_STOP_SUCCESS_WITH_WARNING");
		}
		MssqlUploadCmd.getEvent(owner).fireLogServerWarnEvent(evt.toString());
	}

	/**
	 * Log error messages and fire them as error events.
	 * 
	 * @param evt ValueEvent
	 */
	public final void doLogError(ValueEvent evt)
	{
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		Object obj = evt.getValue();
		String message = null;
		// When the event carries an exception, its message is logged instead of the event's own
		// text.
		if (obj instanceof Exception)
		{
			message = ((Exception) obj).getMessage();
		} else
		{
			message = evt.toString();
		}
		MssqlUploadCmd.getBackupLog(owner).logError(message);
		MssqlUploadCmd.getEvent(owner).fireLogServerErrorEvent(message);
		LogEvent logEvent = new LogEvent();
		logEvent.message = message;
		logEvent.detail = "";
		logEvent.level = -1;
		MssqlUploadCmd.getEvent(owner).fireLogBackupEvent(logEvent);
		// Set unconditionally, so an error result replaces any earlier warning result.
		MssqlUploadCmd.getSqlTask(owner).resultCode = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	public final void sendErrorReport(ValueEvent evt)
	{
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		// The report is built from the session's remote host and server name, the session id and
		// the backup timestamp, then sent through the owner's event object.
		ServerSettings settingRecord = MssqlUploadCmd.getContext(owner).getSessionInfo();
		String remoteHostIp = settingRecord.getRemoteHost();
		String serverName = settingRecord.getServerName();

		String info = evt.toString();

		ErrorReport errorLog = new ErrorReport(remoteHostIp, serverName, MssqlUploadCmd.getConfig(owner).getSessionId(),
				MssqlUploadCmd.getBackupTimestamp(owner), info, MssqlUploadCmd.getContext(owner));
		errorLog.send(MssqlUploadCmd.getEvent(owner));
	}

	public final void sendWarningReport(ValueEvent evt)
	{
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		ServerSettings settingRecord = MssqlUploadCmd.getContext(owner).getSessionInfo();
		String remoteHostIp = settingRecord.getRemoteHost();
		String serverName = settingRecord.getServerName();

		String info = evt.toString();

		// Same steps as sendErrorReport, but the text is wrapped in a LogWarnInfo.
		LogWarnInfo warningLog = new LogWarnInfo(remoteHostIp, serverName, MssqlUploadCmd.getConfig(owner)
				.getSessionId(), MssqlUploadCmd.getBackupTimestamp(owner), info, MssqlUploadCmd.getContext(owner));
		warningLog.send(MssqlUploadCmd.getEvent(owner));
	}

	public final void sendInfoReport(ValueEvent evt)
	{
		if (!MssqlUploadCmd.isRunning(owner))
		{
			return;
		}
		ServerSettings settingRecord = MssqlUploadCmd.getContext(owner).getSessionInfo();
		String remoteHostIp = settingRecord.getRemoteHost();
		String serverName = settingRecord.getServerName();

		String info = evt.toString();

		// Same steps again, this time with an ErrorLogEntry.
		ErrorLogEntry warningLog = new ErrorLogEntry(remoteHostIp, serverName, MssqlUploadCmd.getConfig(owner)
				.getSessionId(), MssqlUploadCmd.getBackupTimestamp(owner), info, MssqlUploadCmd.getContext(owner));
		warningLog.send(MssqlUploadCmd.getEvent(owner));
	}

	/**
	 * Stop the program because of a system error.
	 * 
	 * @param evt ValueEvent
	 */
	public final void onFileStart(ValueEvent evt)
	{
		// Unlike the logging methods, this does not check whether the command is running, so a
		// stop can be recorded at any time.
		MssqlUploadCmd.getSleeper(owner).cancel();
		MssqlUploadCmd.getWaiter(owner).cancel();
		if (MssqlUploadCmd.getSqlTask(owner) != null)
		{
			// The reason is formatted from the BS_STOP_BY_SYSTEM_ERROR resource with the event
			// text filled in.
			MssqlUploadCmd.getSqlTask(owner).setStopReason(
					MssqlUploadCmd.getResources(owner).formatString("BS_STOP_BY_SYSTEM_ERROR", evt.toString()));
		}
		// The stop flag is set even when there is no task to take a reason.
		MssqlUploadCmd.setStopRequested(owner, true);
	}

	/**
	 * Stop the program at the user's request.
	 * 
	 * @param evt ValueEvent
	 */
	public final void onFileEnd(ValueEvent evt)
	{
		MssqlUploadCmd.getSleeper(owner).cancel();
		MssqlUploadCmd.getWaiter(owner).cancel();
		if (MssqlUploadCmd.getSqlTask(owner) != null)
		{
			// Here the reason is the plain key, not a formatted message.
			MssqlUploadCmd.getSqlTask(owner).setStopReason("BS_STOP_BY_USER");
		}

		MssqlUploadCmd.setStopRequested(owner, true);
	}

	/**
	 * Stop the program because the quota is exceeded.
	 * 
	 * @param evt ValueEvent
	 */
	public final void onFileSkipped(ValueEvent evt)
	{
		MssqlUploadCmd.getSleeper(owner).cancel();
		MssqlUploadCmd.getWaiter(owner).cancel();
		if (MssqlUploadCmd.getSqlTask(owner) != null)
		{
			MssqlUploadCmd.getSqlTask(owner).setStopReason("BS_STOP_BY_QUOTA_EXCEEDED");
		}
		MssqlUploadCmd.setStopRequested(owner, true);
	}

	/**
	 * Stop the program at the scheduler's request.
	 * 
	 * @param evt ValueEvent
	 */
	public final void onFileError(ValueEvent evt)
	{
		MssqlUploadCmd.getSleeper(owner).cancel();
		MssqlUploadCmd.getWaiter(owner).cancel();
		if (MssqlUploadCmd.getSqlTask(owner) != null)
		{
			MssqlUploadCmd.getSqlTask(owner).setStopReason("BS_STOP_BY_SCHEDULER");
		}
		MssqlUploadCmd.setStopRequested(owner, true);
	}

	
	/**
	 * Local backup events
	 * 
	 * @param evt
	 *            ValueEvent
	 */

	public final void onQuotaFull(ValueEvent evt)
	{
		// Without a local log the event is ignored.
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			String path = evt.toString();
			MssqlUploadCmd.getLocalLog(owner).logQuotaFull(path);
		}
	}

	public final void onLicense(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			String path = evt.toString();
			MssqlUploadCmd.getLocalLog(owner).logLicense(path);
		}
	}

	public final void onMaintenance(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			String path = evt.toString();
			MssqlUploadCmd.getLocalLog(owner).logMaintenance(path);
		}
	}

	public final void onArchive(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			String path = evt.toString();
			MssqlUploadCmd.getLocalLog(owner).logArchive(path);
		}
	}

	public final void onRestoreSession(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			String path = evt.toString();
			MssqlUploadCmd.getLocalLog(owner).logRestoreSession(path);
		}
	}

	public final void onBackupSetChanged(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			// The event value must be a LabeledRef; any other value makes this cast throw
			// ClassCastException.
			LabeledRef lref = (LabeledRef) evt.getValue();
			FileEntry3 file = lref.getOwner();
			String key = lref.getName();
			long size = lref.getLength();
			MssqlUploadCmd.getLocalLog(owner).logBackupSetChanged(file, key, size);
		}
	}

	public final void onEncrypt(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			LabeledRef lref = (LabeledRef) evt.getValue();
			FileEntry3 file = lref.getOwner();
			String key = lref.getName();
			long size = lref.getLength();
			MssqlUploadCmd.getLocalLog(owner).logEncrypt(file, key, size);
		}
	}

	public final void onDecrypt(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			LabeledRef lref = (LabeledRef) evt.getValue();
			FileEntry3 file = lref.getOwner();
			String key = lref.getName();
			long size = lref.getLength();
			MssqlUploadCmd.getLocalLog(owner).logDecrypt(file, key, size);
		}
	}

	public final void onCompress(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			LabeledRef lref = (LabeledRef) evt.getValue();
			FileEntry3 file = lref.getOwner();
			String key = lref.getName();
			long size = lref.getLength();
			MssqlUploadCmd.getLocalLog(owner).logCompress(file, key, size);
		}
	}

	public final void onDecompress(ValueEvent evt)
	{
		if (MssqlUploadCmd.getLocalLog(owner) != null)
		{
			LabeledRef lref = (LabeledRef) evt.getValue();
			FileEntry3 file = lref.getOwner();
			String key = lref.getName();
			long size = lref.getLength();
			MssqlUploadCmd.getLocalLog(owner).logDecompress(file, key, size);
		}
	}
}
