/*
 * Reports a skipped disk file on the backup set event. The file name is formatted into a localized
 * message, and that message is wrapped in the general symbol message. The result is fired as an
 * info event and again as a log entry with empty detail and code -1.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

class IndependentDiskSkipNotifier implements SkipListener {
	BackupSetEvent event;
	ObcRes res;
	private final VmSnapshotBackup backup;

	IndependentDiskSkipNotifier (VmSnapshotBackup snapshotBackup,BackupSetEvent event,ObcRes res) {
		this.backup = snapshotBackup;
		this.event = event;
		this.res = res;
	}

	public void onSkipped(String file) {
		String msg = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
		                            res.getMessage("VMWARE_INDEP_DISK_SKIPPED",
		                            file));
		event.fireInfoEvent(msg);
		BackupLogEntry logEvent = new BackupLogEntry();
		logEvent.message = msg;
		logEvent.detail = "";
		logEvent.code = -1;
		event.fireLogBackupEvent(logEvent);
	}
}
