/*
 * Routes a backup job's log, report, stop and progress events to the owning controller, reaching
 * its state only through the controller's static accessors. Log handlers write to the job logger
 * and forward a LogEvent and a server event to the event sink. Warnings and errors also raise the
 * job's stop status. Report handlers build a report from the session's host and port, the login
 * name, the vault name and the config, and dispatch it to the sink. The four stop handlers close
 * both writers, record a stop status and mark the job finished, while the progress handlers
 * forward to the progress listener when one is set.
 */
package com.ixdaria.backup;

class BackupEventHandler extends LogEventAdapter
{
	/**
	 * Controller whose logger, writers, status, sink and listener the handlers use; fixed at
	 * construction.
	 */
	private final BackupJobController owner;

	BackupEventHandler(BackupJobController owner)
	{
		this.owner = owner;
	}

	public final void doLogInfo(ValueEvent event) {
		// Every log and report handler returns at once when the controller's logging is off, so
		// nothing is logged, forwarded or dispatched and the stop status stays as it is.
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		BackupJobController.getJobLogger(this.owner).logInfo(event.toString());
	}

	public final void doLogWarn(ValueEvent event) {
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		BackupJobController.getJobLogger(this.owner).logWarn(event.toString());
		LogEvent log = new LogEvent();
		log.message = event.toString();
		log.detail = "";
		// The LogEvent carries the event text, an empty detail and level -1; doLogError builds its
		// LogEvent the same way.
		log.level = -1;
		BackupJobController.getEventSink(this.owner).fireLogBackupEvent(log);
		// An error status wins over a warning: once doLogError has set BS_STOP_SUCCESS_WITH_ERROR,
		// later warnings leave it alone, and any other status is replaced by the warning status.
		if (!BackupJobController.getJobStatus(this.owner).stopStatus.equals("BS_STOP_SUCCESS_WITH_ERROR")) {
			BackupJobController.getJobStatus(this.owner).stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
		}

		BackupJobController.getEventSink(this.owner).fireLogServerWarnEvent(event.toString());
	}

	public final void doLogError(ValueEvent event) {
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		Object obj = event.getValue();
		// An Exception value supplies its own message; any other value falls back to the event's
		// text, and the same message goes to the log, the LogEvent and the server event.
		String msg = obj instanceof Exception ? ((Exception)obj).getMessage() : event.toString();
		BackupJobController.getJobLogger(this.owner).logError(msg);
		LogEvent log = new LogEvent();
		log.message = msg;
		log.detail = "";
		log.level = -1;
		BackupJobController.getEventSink(this.owner).fireLogBackupEvent(log);

		BackupJobController.getEventSink(this.owner).fireLogServerErrorEvent(msg);
		// Set unconditionally after the events fire, so an error replaces an earlier warning
		// status.
		BackupJobController.getJobStatus(this.owner).stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	public final void sendErrorReport(ValueEvent event) {
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		// Host and port come from the config's session info, and the report also receives the
		// whole config.
		ServerSettings serverSS = BackupJobController.getConfig(this.owner).getSessionInfo();
		String host = serverSS.getHost();
		String port = serverSS.getPort();
		String acctName = BackupJobController.getAccount(this.owner).getLoginName();
		String vaultName = BackupJobController.getVaultName(this.owner);
		String msg = event.toString();
		ServerErrorEvent report = new ServerErrorEvent(host, port, acctName, vaultName, msg, BackupJobController.getConfig(this.owner));

		report.dispatchError(BackupJobController.getEventSink(this.owner));
	}

	public final void sendWarningReport(ValueEvent event) {
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		ServerSettings serverSS = BackupJobController.getConfig(this.owner).getSessionInfo();
		String host = serverSS.getHost();
		String port = serverSS.getPort();
		String acctName = BackupJobController.getAccount(this.owner).getLoginName();
		String vaultName = BackupJobController.getVaultName(this.owner);
		String msg = event.toString();
		// Same fields as sendErrorReport, but wrapped in a WarnLog and sent with dispatchWarning.
		WarnLog report = new WarnLog(host, port, acctName, vaultName, msg, BackupJobController.getConfig(this.owner));

		report.dispatchWarning(BackupJobController.getEventSink(this.owner));
	}

	public final void sendInfoReport(ValueEvent event) {
		if (!BackupJobController.isLoggingEnabled(this.owner)) {
			return;
		}
		ServerSettings serverSS = BackupJobController.getConfig(this.owner).getSessionInfo();
		String host = serverSS.getHost();
		String port = serverSS.getPort();
		String acctName = BackupJobController.getAccount(this.owner).getLoginName();
		String vaultName = BackupJobController.getVaultName(this.owner);
		String msg = event.toString();
		// Info reports use a LogErrorNode and dispatchLog; only the report type and dispatch call
		// differ from the two methods above.
		LogErrorNode report = new LogErrorNode(host, port, acctName, vaultName, msg, BackupJobController.getConfig(this.owner));

		report.dispatchLog(BackupJobController.getEventSink(this.owner));
	}

	public final void onFileStart(ValueEvent event) {
		// Both writers must exist, since they are closed without a null check; closing comes
		// before the status and the finished flag are recorded.
		BackupJobController.getPrimaryWriter(this.owner).close();
		BackupJobController.getSecondaryWriter(this.owner).close();

		// The status is set only when a status object exists, but the job is marked finished
		// either way.
		if (BackupJobController.getJobStatus(this.owner) != null) {
			// Unlike the other three stop handlers, this one stores a message formatted from the
			// BS_STOP_BY_SYSTEM_ERROR key and the event's text rather than the bare key.
			BackupJobController.getJobStatus(this.owner).setStopStatus(BackupJobController.getMessages(this.owner).format("BS_STOP_BY_SYSTEM_ERROR", event.toString()));
		}
		BackupJobController.setFinished(this.owner, true);
	}

	public final void onFileEnd(ValueEvent event) {
		BackupJobController.getPrimaryWriter(this.owner).close();
		BackupJobController.getSecondaryWriter(this.owner).close();

		if (BackupJobController.getJobStatus(this.owner) != null) {
			BackupJobController.getJobStatus(this.owner).setStopStatus("BS_STOP_BY_USER");
		}
		BackupJobController.setFinished(this.owner, true);
	}

	public final void onFileSkipped(ValueEvent event) {
		BackupJobController.getPrimaryWriter(this.owner).close();
		BackupJobController.getSecondaryWriter(this.owner).close();

		if (BackupJobController.getJobStatus(this.owner) != null) {
			BackupJobController.getJobStatus(this.owner).setStopStatus("BS_STOP_BY_QUOTA_EXCEEDED");
		}
		BackupJobController.setFinished(this.owner, true);
	}

	public final void onFileError(ValueEvent event) {
		BackupJobController.getPrimaryWriter(this.owner).close();
		BackupJobController.getSecondaryWriter(this.owner).close();

		if (BackupJobController.getJobStatus(this.owner) != null) {
			BackupJobController.getJobStatus(this.owner).setStopStatus("BS_STOP_BY_SCHEDULER");
		}
		BackupJobController.setFinished(this.owner, true);
	}

	public final void onQuotaFull(ValueEvent event) {
		// Notification handlers do nothing without a progress listener; onQuotaFull through
		// onRestoreSession pass only the event's text.
		if (BackupJobController.getProgressListener(this.owner) != null) {
			String msg = event.toString();
			BackupJobController.getProgressListener(this.owner).notifyQuotaFull(msg);
		}
	}

	public final void onLicense(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			String msg = event.toString();
			BackupJobController.getProgressListener(this.owner).notifyLicense(msg);
		}
	}

	public final void onMaintenance(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			String msg = event.toString();
			BackupJobController.getProgressListener(this.owner).notifyMaintenance(msg);
		}
	}

	public final void onArchive(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			String msg = event.toString();
			BackupJobController.getProgressListener(this.owner).notifyArchive(msg);
		}
	}

	public final void onRestoreSession(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			String restoreSessionName = event.toString();
			BackupJobController.getProgressListener(this.owner).notifyRestoreSession(restoreSessionName);
		}
	}

	public final void onBackupSetChanged(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			// The event value must be a LabeledRef, or the cast throws ClassCastException; its
			// owner, name and length become the three listener arguments.
			LabeledRef ref = (LabeledRef)event.getValue();
			FileEntry3 parent = ref.getOwner();
			String diffBackupSet = ref.getName();
			long currentBackupSet = ref.getLength();
			BackupJobController.getProgressListener(this.owner).notifyBackupSetChanged(parent, diffBackupSet, currentBackupSet);
		}
	}

	public final void onEncrypt(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			// Encrypt, decrypt, compress and decompress events all unpack a LabeledRef this way
			// and differ only in the listener method called.
			LabeledRef ref = (LabeledRef)event.getValue();
			FileEntry3 parent = ref.getOwner();
			String file = ref.getName();
			long len = ref.getLength();
			BackupJobController.getProgressListener(this.owner).notifyEncrypt(parent, file, len);
		}
	}

	public final void onDecrypt(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			LabeledRef ref = (LabeledRef)event.getValue();
			FileEntry3 parent = ref.getOwner();
			String file = ref.getName();
			long len = ref.getLength();
			BackupJobController.getProgressListener(this.owner).notifyDecrypt(parent, file, len);
		}
	}

	public final void onCompress(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			LabeledRef ref = (LabeledRef)event.getValue();
			FileEntry3 parent = ref.getOwner();
			String file = ref.getName();
			long len = ref.getLength();
			BackupJobController.getProgressListener(this.owner).notifyCompress(parent, file, len);
		}
	}

	public final void onDecompress(ValueEvent event) {
		if (BackupJobController.getProgressListener(this.owner) != null) {
			LabeledRef ref = (LabeledRef)event.getValue();
			FileEntry3 parent = ref.getOwner();
			String file = ref.getName();
			long len = ref.getLength();
			BackupJobController.getProgressListener(this.owner).notifyDecompress(parent, file, len);
		}
	}
}
