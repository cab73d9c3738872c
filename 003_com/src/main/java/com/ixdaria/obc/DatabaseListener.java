/*
 * Forwards database-backup callbacks from an ExchangeBackupJob to that job's event object. Info
 * messages go to the general, local and server logs, while warnings and errors go only to the
 * general and local logs. Snapshot callbacks replace the event text with resource messages. The
 * retry callback instead puts the event's text into its message as the reason.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;

class DatabaseListener extends MSExchangeBackupEvent.Adapter {
	private final ExchangeBackupJob owner;

	DatabaseListener(ExchangeBackupJob owner) {
		this.owner = owner;
	}

	public final void doInfo(LogEvent e) {
		ExchangeBackupJob.getEvent(owner).fireLogInfoEvent(e.toString());
		ExchangeBackupJob.getEvent(owner).fireLogLocalInfoEvent(e.toString());
		ExchangeBackupJob.getEvent(owner).fireLogServerInfoEvent(e.toString());
	}

	public final void doWarn(LogEvent e) {
		ExchangeBackupJob.getEvent(owner).fireLogWarnEvent(e.toString());
		ExchangeBackupJob.getEvent(owner).fireLogLocalWarnEvent(e.toString());
	}

	public final void doError(LogEvent e) {
		ExchangeBackupJob.getEvent(owner).fireLogErrorEvent(e.toString());
		ExchangeBackupJob.getEvent(owner).fireLogLocalErrorEvent(e.toString());
	}

	/**
	 * The snapshot-start text is wrapped in the BS_GENERAL_MSG_WITH_SYMBOL format before it is
	 * logged. The finish message is logged as is.
	 */
	public final void doStartSnapShot(LogEvent e) {
		String msg = ExchangeBackupJob.getResources().getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
				ExchangeBackupJob.getResources().getMessage("SC_SNAPSHOT_START"));
		ExchangeBackupJob.getEvent(owner).fireLogInfoEvent(msg);
		ExchangeBackupJob.getEvent(owner).fireLogLocalInfoEvent(msg);
		ExchangeBackupJob.getEvent(owner).fireLogServerInfoEvent(msg);
	}

	public final void doFinishSnapShot(LogEvent e) {
		String msg = ExchangeBackupJob.getResources().getMessage("SC_SNAPSHOT_CREATED");
		ExchangeBackupJob.getEvent(owner).fireLogInfoEvent(msg);
		ExchangeBackupJob.getEvent(owner).fireLogLocalInfoEvent(msg);
		ExchangeBackupJob.getEvent(owner).fireLogServerInfoEvent(msg);
	}

	/**
	 * A retry is reported as a warning, so it reaches only the general and local logs and not the
	 * server log.
	 */
	public final void doRetrySnapShot(LogEvent e) {
		String reason = e.toString();
		String msg = ExchangeBackupJob.getResources().getMessage("SC_RETRY_MSG", reason);
		ExchangeBackupJob.getEvent(owner).fireLogWarnEvent(msg);
		ExchangeBackupJob.getEvent(owner).fireLogLocalWarnEvent(msg);
	}
}
