/*
 * Relays log and status events from a backup run into the owning SystemStateBackupTask, reaching
 * the task's state through static accessors on that class. Warnings and errors are written to the
 * task's journal, then fired both as a LogEvent and as a server warn or error event through the
 * task's event object. The send*Report methods build a server request from the connection's host
 * and path, the backup set's session id and the backup time. File callbacks set the task's stopped
 * flag, and quota, licence, maintenance, archive and restore-session notices go to the snapshot
 * monitor when one exists.
 */
package com.ixdaria.backup;

class BackupLogListener8
extends LogEventAdapter
{
	/**
	 * Task whose journal, event object, connection, backup set and monitor the handlers use.
	 */
	private final SystemStateBackupTask owner;

	/**
	 * Function: class constructor
	 */
	BackupLogListener8(SystemStateBackupTask owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Info messages are only journalled; no LogEvent or server event is fired.
	 */
	public final void doLogInfo(ValueEvent event)
	{
		// Record log
		SystemStateBackupTask.getJournal(owner).logInfo(event.toString());
	}

	public final void doLogWarn(ValueEvent event)
	{
		// Record log
		SystemStateBackupTask.getJournal(owner).logWarn(event.toString());

		// Same LogEvent shape as in doLogError: the event text as message, empty detail, level -1.
		LogEvent logevent = new LogEvent();
		logevent.message = event.toString();
		logevent.detail = "";
		logevent.level = -1;

		// Update server log ui
		SystemStateBackupTask.getEvent(owner).fireLogBackupEvent(logevent);

		// Update snapshot log
		SystemStateBackupTask.getEvent(owner).fireLogServerWarnEvent(event.toString());
	}

	public final void doLogError(ValueEvent event)
	{
		String errmsg = null;

		// When the value is an Exception, its message replaces the event text, so the journal, the
		// LogEvent and the server error event all carry the same errmsg.
		Object obj = event.getValue();

		if (obj instanceof Exception)
		{
			Exception e = (Exception)obj;
			errmsg = e.getMessage();
		}
		else
		{
			errmsg = event.toString();
		}

		// Record log
		SystemStateBackupTask.getJournal(owner).logError(errmsg);

		LogEvent logevent = new LogEvent();
		logevent.message = errmsg;
		logevent.detail = "";
		logevent.level = -1;

		// Update server log ui
		SystemStateBackupTask.getEvent(owner).fireLogBackupEvent(logevent);

		// Update snapshot log
		SystemStateBackupTask.getEvent(owner).fireLogServerErrorEvent(errmsg);

		// After reporting, the call does not return until waitForFile returns for the task's
		// status directory with the "error" tag.
		owner.waitForFile(SystemStateBackupTask.getStatusDir(owner), "error");
	}

	/**
	 * Function: sendInfoReport()
	 *           Log information to server
	 */
	public final void sendInfoReport(ValueEvent event)
	{
		// Host and path are read from the connection's settings again on each call.
		ServerSettings conf = SystemStateBackupTask.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		// The request is identified by the backup set's session id and the task's backup time, and
		// it runs against the task's event object.
		LogInfoRequest req = new LogInfoRequest(servername, serverpath, SystemStateBackupTask.getBackupSet(owner).getSessionId(), SystemStateBackupTask.getBackupTime(owner), msg, SystemStateBackupTask.getConnection(owner));
		req.execute(SystemStateBackupTask.getEvent(owner));
	}

	/**
	 * Function: sendWarningReport()
	 *           Log warning to server
	 */
	public final void sendWarningReport(ValueEvent event)
	{
		ServerSettings conf = SystemStateBackupTask.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		LogWarnCommand cmd = new LogWarnCommand(servername, serverpath, SystemStateBackupTask.getBackupSet(owner).getSessionId(), SystemStateBackupTask.getBackupTime(owner), msg, SystemStateBackupTask.getConnection(owner));
		cmd.execute(SystemStateBackupTask.getEvent(owner));

		// After the warning command runs, the call waits on the status directory with the
		// "warning" tag; sendErrorReport does not make this wait.
		owner.waitForFile(SystemStateBackupTask.getStatusDir(owner), "warning");
	}

	/**
	 * Function: sendErrorReport()
	 *           Log error to server
	 */
	public final void sendErrorReport(ValueEvent event)
	{
		ServerSettings conf = SystemStateBackupTask.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		LogErrorCommand cmd = new LogErrorCommand(servername, serverpath, SystemStateBackupTask.getBackupSet(owner).getSessionId(), SystemStateBackupTask.getBackupTime(owner), msg, SystemStateBackupTask.getConnection(owner));
		cmd.execute(SystemStateBackupTask.getEvent(owner));
	}

	public final void onFileStart(ValueEvent event)
	{
		// Each of the four file callbacks sets stopped to true, whatever the event holds.
		SystemStateBackupTask.setStopped(owner, true);
	}

	public final void onFileEnd(ValueEvent event)
	{
		SystemStateBackupTask.setStopped(owner, true);
	}

	public final void onFileSkipped(ValueEvent event)
	{
		SystemStateBackupTask.setStopped(owner, true);
	}

	public final void onFileError(ValueEvent event)
	{
		SystemStateBackupTask.setStopped(owner, true);
	}

	public final void onQuotaFull(ValueEvent event)
	{
		// Check if monitor exists
		if (SystemStateBackupTask.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			SystemStateBackupTask.getSnapshotMonitor(owner).notifyQuotaFull(msg);
		}
	}

	public final void onLicense(ValueEvent event)
	{
		// Check if monitor exists
		if (SystemStateBackupTask.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			SystemStateBackupTask.getSnapshotMonitor(owner).notifyLicense(msg);
		}
	}

	public final void onMaintenance(ValueEvent event)
	{
		// Check if monitor exists
		if (SystemStateBackupTask.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			SystemStateBackupTask.getSnapshotMonitor(owner).notifyMaintenance(msg);
		}
	}

	public final void onArchive(ValueEvent event)
	{
		// Check if monitor exists
		if (SystemStateBackupTask.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			SystemStateBackupTask.getSnapshotMonitor(owner).notifyArchive(msg);
		}
	}

	public final void onRestoreSession(ValueEvent event)
	{
		// Check if monitor exists
		if (SystemStateBackupTask.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			SystemStateBackupTask.getSnapshotMonitor(owner).notifyRestoreSession(msg);
		}
	}
}
