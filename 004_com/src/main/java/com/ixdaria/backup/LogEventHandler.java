/*
 * Turns log and control events into actions on a GenericUploadCommand owner. Warning, error and
 * progress messages go to the owner's logger or local log events, then become a LogEvent with
 * empty detail and level -1, then a dialog message, and most also go to the server events. Report
 * methods build server log commands from the session's client name and key, the backup set's
 * session id and the user. Stop handlers release the owner's pause and spool gates, may record a
 * stop status, then raise the stop flag. File-operation handlers pass a LabeledRef's contents to
 * the owner's file event listener.
 */
package com.ixdaria.backup;

import java.io.File;

class LogEventHandler extends LogEventAdapter {

	private final GenericUploadCommand owner;

	LogEventHandler(GenericUploadCommand owner) {
		this.owner = owner;
	}

	public final void doLogInfo(ValueEvent e) {
		owner.getLogger().logInfo(e.toString());
	}

	public final void doLogWarn(ValueEvent e) {
		// The logger is written first, then the same text goes out as a backup log event, a dialog
		// message and a server warning.
		owner.getLogger().logWarn(e.toString());

		LogEvent logEvent = new LogEvent();
		logEvent.message = e.toString();
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		// Only a plain successful stop is downgraded; any other status, such as one already
		// marking an error, stays as it is.
		if (owner.getStatusTracker() != null) {
			if (owner.getStatusTracker().getStatus().equals("BS_STOP_SUCCESS")) {
				owner.getStatusTracker().setStatus("BS_STOP_SUCCESS_WITH_WARNING");
			}
		}

		owner.getEventSource().fireLogServerWarnEvent(e.toString());
	}

	public final void doLogError(ValueEvent e) {
		Object v = e.getValue();
		// Exceptions report their own message rather than the event's string form, or their own
		// string form when they have no message.
		String m = ((v instanceof Exception) ? ((Exception)v).getMessage() : e.toString());
		if (m == null) {
			m = v.toString();
		}

		// The resolved text, not the event's string form, is used for the logger, the backup log,
		// the dialog and the server.
		owner.getLogger().logError(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		// Unlike a warning, an error sets its status whatever the previous one was, including a
		// with-warning status.
		if (owner.getStatusTracker() != null) {
			owner.getStatusTracker().setStatus("BS_STOP_SUCCESS_WITH_ERROR");
		}

		owner.getEventSource().fireLogServerErrorEvent(m);
	}

	public final void sendErrorReport(ValueEvent e) {
		// Sends the event text to the server as a BaseInfoLogEntry; unlike the warning and info
		// reports, nothing is echoed locally.
		ServerSettings s = owner.getSession().getServerSettings();
		String clientName = s.getClientName();
		String clientKey = s.getClientKey();

		String m = e.toString();
		BaseInfoLogEntry cmd =
			new BaseInfoLogEntry(
				clientName, clientKey,
				owner.getBackupSet().getSessionId(), owner.getUser(),
				m, owner.getSession());

		cmd.send(owner.getEventSource());
	}

	public final void sendWarningReport(ValueEvent e) {
		ServerSettings s = owner.getSession().getServerSettings();
		String clientName = s.getClientName();
		String clientKey = s.getClientKey();
		String m = e.toString();

		LogWarnRequest cmd =
			new LogWarnRequest(
				clientName, clientKey,
				owner.getBackupSet().getSessionId(),
				owner.getUser(), m, owner.getSession());
		// The warning goes to the server first and is then echoed as a local warning event.
		cmd.sendLogWarn(owner.getEventSource());

		owner.getEventSource().fireLogLocalWarnEvent(m);
	}

	public final void sendInfoReport(ValueEvent e) {
		ServerSettings s = owner.getSession().getServerSettings();
		String clientName = s.getClientName();
		String clientKey = s.getClientKey();
		String m = e.toString();
		AbstractLogCommand cmd =
			new AbstractLogCommand(
				clientName, clientKey,
				owner.getBackupSet().getSessionId(), owner.getUser(),
				m, owner.getSession());
		cmd.send(owner.getEventSource());

		// The info report is echoed locally through the local info event.
		owner.getEventSource().fireLogLocalInfoEvent(m);
	}

	public final void onFileStart(ValueEvent e) {
		// Both gates are released and the stop flag raised whether or not a status tracker exists;
		// with a tracker, the text is also logged as an error and the status set to a system-error
		// stop.
		owner.getPauseGate().release();
		owner.getSpoolGate().release();

		if (owner.getStatusTracker() != null) {
			owner.getEventSource().fireLogErrorEvent(e.toString());
			owner.getStatusTracker().setStatus("BS_STOP_BY_SYSTEM_ERROR");
		}
		owner.setStopRequested(true);
	}

	public final void onFileEnd(ValueEvent e) {
		// Same stop sequence as onFileStart, recording a stop by the user and logging no error
		// text.
		owner.getPauseGate().release();
		owner.getSpoolGate().release();

		if (owner.getStatusTracker() != null) {
			owner.getStatusTracker().setStatus("BS_STOP_BY_USER");
		}
		owner.setStopRequested(true);
	}

	public final void onFileSkipped(ValueEvent e) {
		// Same stop sequence, recording a quota-exceeded stop.
		owner.getPauseGate().release();
		owner.getSpoolGate().release();

		if (owner.getStatusTracker() != null) {
			owner.getStatusTracker().setStatus("BS_STOP_BY_QUOTA_EXCEEDED");
		}
		owner.setStopRequested(true);
	}

	public final void onFileError(ValueEvent e) {
		// Same stop sequence, recording a stop by the scheduler.
		owner.getPauseGate().release();
		owner.getSpoolGate().release();

		if (owner.getStatusTracker() != null) {
			owner.getStatusTracker().setStatus("BS_STOP_BY_SCHEDULER");
		}
		owner.setStopRequested(true);
	}

	public final void onSpoolStart(ValueEvent e) {
		// Stops like the other stop handlers but leaves the tracker's status untouched.
		owner.getPauseGate().release();
		owner.getSpoolGate().release();
		owner.setStopRequested(true);
	}

	public final void onBackupStart(ValueEvent e) {
		// The event is ignored; the message is the SC_SNAPSHOT_START text placed into the
		// BS_GENERAL_MSG_WITH_SYMBOL format.
		String m = owner.getMessages().formatMessage(
			"BS_GENERAL_MSG_WITH_SYMBOL", owner.getMessages().getMessage("SC_SNAPSHOT_START"));

		owner.getEventSource().fireLogInfoEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerInfoEvent(m);
	}

	public final void onBackupEnd(ValueEvent e) {
		// The event is ignored here too; the fixed SC_SNAPSHOT_CREATED text goes out at info
		// level.
		String m = owner.getMessages().getMessage("SC_SNAPSHOT_CREATED");
		owner.getEventSource().fireLogInfoEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerInfoEvent(m);
	}

	public final void onRestoreStart(ValueEvent e) {
		// The event text is a volume ID, mapped to its volume name and given a trailing separator
		// when missing, so "/data" becomes "/data/" where the separator is "/".
		String vid = e.toString();
		String vn = owner.getVolumeManager().getIDToVolume(vid);
		if (!vn.endsWith(File.separator)) {
			vn += File.separator;
		}
		String m = owner.getMessages().formatMessage("SC_SNAPSHOT_DELETE", vn);

		owner.getEventSource().fireLogInfoEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerInfoEvent(m);
	}

	public final void onRestoreEnd(ValueEvent e) {
		// Formats the event text into SC_VOL_INVALID and sends it at warning level, locally and to
		// the server.
		String m = owner.getMessages().formatMessage("SC_VOL_INVALID", e.toString());

		owner.getEventSource().fireLogWarnEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerWarnEvent(m);
	}

	public final void onCheckEnd(ValueEvent e) {
		// Identical in behaviour to onRestoreEnd.
		String m = owner.getMessages().formatMessage("SC_VOL_INVALID", e.toString());

		owner.getEventSource().fireLogWarnEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerWarnEvent(m);
	}

	public final void onCleanStart(ValueEvent e) {
		String m = e.toString();

		// The event text is wrapped in the SC_RETRY_MSG format before going out at info level.
		m = owner.getMessages().formatMessage("SC_RETRY_MSG", m);

		owner.getEventSource().fireLogInfoEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));

		owner.getEventSource().fireLogServerInfoEvent(m);
	}

	public final void onAck(ValueEvent e) {
		// A silent session suppresses the message entirely; even when not silent, nothing goes to
		// the server.
		if (owner.getSession().isSilent()) return;

		String m = e.toString();
		owner.getEventSource().fireLogInfoEvent(m);

		LogEvent logEvent = new LogEvent();
		logEvent.message = m;
		logEvent.detail = "";
		logEvent.level = -1;

		owner.getEventSource().fireLogBackupEvent(logEvent);
		owner.getEventSource().fireDialogMessageEvent(
			new ItemInfo(ItemInfo.defaultType, logEvent.message, 0, 0));
	}

	public final void onQuotaFull(ValueEvent e) {
		// This and the listener-forwarding handlers below do nothing when the owner has no file
		// event listener.
		if (owner.getFileEventListener() == null) return;

		String m = e.toString();
		owner.getFileEventListener().notifyQuotaFull(m);
	}

	public final void onLicense(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		String m = e.toString();
		owner.getFileEventListener().notifyLicense(m);
	}

	public final void onMaintenance(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		String m = e.toString();
		owner.getFileEventListener().notifyMaintenance(m);
	}

	public final void onArchive(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		String m = e.toString();
		owner.getFileEventListener().notifyArchive(m);
	}

	public final void onRestoreSession(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		String m = e.toString();
		owner.getFileEventListener().notifyRestoreSession(m);
	}

	public final void onBackupSetChanged(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		// The event value must be a LabeledRef, or the cast fails; its owner, name and length are
		// passed as file, hash and size, as in the four handlers that follow.
		LabeledRef v = (LabeledRef)e.getValue();
		FileEntry3 file = v.getOwner();
		String hash = v.getName();
		long fileSize = v.getLength();
		owner.getFileEventListener().notifyBackupSetChanged(file, hash, fileSize);
	}

	public final void onEncrypt(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		LabeledRef v = (LabeledRef)e.getValue();
		FileEntry3 file = v.getOwner();
		String hash = v.getName();
		long fileSize = v.getLength();
		owner.getFileEventListener().notifyEncrypt(file, hash, fileSize);
	}

	public final void onDecrypt(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		LabeledRef v = (LabeledRef)e.getValue();
		FileEntry3 file = v.getOwner();
		String hash = v.getName();
		long fileSize = v.getLength();
		owner.getFileEventListener().notifyDecrypt(file, hash, fileSize);
	}

	public final void onCompress(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		LabeledRef v = (LabeledRef)e.getValue();
		FileEntry3 file = v.getOwner();
		String hash = v.getName();
		long fileSize = v.getLength();
		owner.getFileEventListener().notifyCompress(file, hash, fileSize);
	}

	public final void onDecompress(ValueEvent e) {
		if (owner.getFileEventListener() == null) return;

		LabeledRef v = (LabeledRef)e.getValue();
		FileEntry3 file = v.getOwner();
		String hash = v.getName();
		long fileSize = v.getLength();
		owner.getFileEventListener().notifyDecompress(file, hash, fileSize);
	}
}
