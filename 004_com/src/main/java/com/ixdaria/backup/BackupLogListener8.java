package com.ixdaria.backup;

class BackupLogListener8
extends LogEventAdapter
{
	private final BackupJob owner;

	/**
	 * Function: class constructor
	 */
	BackupLogListener8(BackupJob owner)
	{
		super();
		this.owner = owner;
	}

	public final void doLogInfo(ValueEvent event)
	{
		// Record log
		BackupJob.getJournal(owner).logInfo(event.toString());
	}

	public final void doLogWarn(ValueEvent event)
	{
		// Record log
		BackupJob.getJournal(owner).logWarn(event.toString());

		LogEvent logevent = new LogEvent();
		logevent.message = event.toString();
		logevent.detail = "";
		logevent.level = -1;

		// Update server log ui
		BackupJob.getEvent(owner).fireLogBackupEvent(logevent);

		// Update snapshot log
		BackupJob.getEvent(owner).fireLogServerWarnEvent(event.toString());
	}

	public final void doLogError(ValueEvent event)
	{
		String errmsg = null;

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
		BackupJob.getJournal(owner).logError(errmsg);

		LogEvent logevent = new LogEvent();
		logevent.message = errmsg;
		logevent.detail = "";
		logevent.level = -1;

		// Update server log ui
		BackupJob.getEvent(owner).fireLogBackupEvent(logevent);

		// Update snapshot log
		BackupJob.getEvent(owner).fireLogServerErrorEvent(errmsg);

		owner.waitForFile(BackupJob.getStatusDir(owner), "error");
	}

	/**
	 * Function: sendInfoReport()
	 *           Log information to server
	 */
	public final void sendInfoReport(ValueEvent event)
	{
		ServerSettings conf = BackupJob.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		LogInfoRequest req = new LogInfoRequest(servername, serverpath, BackupJob.getBackupSet(owner).getSessionId(), BackupJob.getBackupTime(owner), msg, BackupJob.getConnection(owner));
		req.execute(BackupJob.getEvent(owner));
	}

	/**
	 * Function: sendWarningReport()
	 *           Log warning to server
	 */
	public final void sendWarningReport(ValueEvent event)
	{
		ServerSettings conf = BackupJob.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		LogWarnCommand cmd = new LogWarnCommand(servername, serverpath, BackupJob.getBackupSet(owner).getSessionId(), BackupJob.getBackupTime(owner), msg, BackupJob.getConnection(owner));
		cmd.execute(BackupJob.getEvent(owner));

		owner.waitForFile(BackupJob.getStatusDir(owner), "warning");
	}

	/**
	 * Function: sendErrorReport()
	 *           Log error to server
	 */
	public final void sendErrorReport(ValueEvent event)
	{
		ServerSettings conf = BackupJob.getConnection(owner).getServerSettings();
		String servername = conf.getServerHost();
		String serverpath = conf.getServerPath();

		String msg = event.toString();

		LogErrorCommand cmd = new LogErrorCommand(servername, serverpath, BackupJob.getBackupSet(owner).getSessionId(), BackupJob.getBackupTime(owner), msg, BackupJob.getConnection(owner));
		cmd.execute(BackupJob.getEvent(owner));
	}

	public final void onFileStart(ValueEvent event)
	{
		BackupJob.setStopped(owner, true);
	}

	public final void onFileEnd(ValueEvent event)
	{
		BackupJob.setStopped(owner, true);
	}

	public final void onFileSkipped(ValueEvent event)
	{
		BackupJob.setStopped(owner, true);
	}

	public final void onFileError(ValueEvent event)
	{
		BackupJob.setStopped(owner, true);
	}

	public final void onQuotaFull(ValueEvent event)
	{
		// Check if monitor exists
		if (BackupJob.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			BackupJob.getSnapshotMonitor(owner).notifyQuotaFull(msg);
		}
	}

	public final void onLicense(ValueEvent event)
	{
		// Check if monitor exists
		if (BackupJob.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			BackupJob.getSnapshotMonitor(owner).notifyLicense(msg);
		}
	}

	public final void onMaintenance(ValueEvent event)
	{
		// Check if monitor exists
		if (BackupJob.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			BackupJob.getSnapshotMonitor(owner).notifyMaintenance(msg);
		}
	}

	public final void onArchive(ValueEvent event)
	{
		// Check if monitor exists
		if (BackupJob.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			BackupJob.getSnapshotMonitor(owner).notifyArchive(msg);
		}
	}

	public final void onRestoreSession(ValueEvent event)
	{
		// Check if monitor exists
		if (BackupJob.getSnapshotMonitor(owner) != null)
		{
			String msg = event.toString();
			BackupJob.getSnapshotMonitor(owner).notifyRestoreSession(msg);
		}
	}
}
