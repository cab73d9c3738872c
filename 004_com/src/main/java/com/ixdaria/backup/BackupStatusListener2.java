/*
 * Adapts log-style callbacks onto a shared BackupReporter. Three of the callbacks each store a
 * stop status key on the reporter and then raise its stop-requested flag. onFinish unpacks a
 * LogEvent and republishes it as a formatted info message through the reporter's log event source.
 */
package com.ixdaria.backup;

class BackupStatusListener2 extends LogEventAdapter {
	private final BackupReporter reporter;

	BackupStatusListener2(BackupReporter r) {
		reporter = r;
	}

	public final void onFileError(ValueEvent e) {
		BackupReporter.setStopStatus(reporter, "BS_STOP_BY_SCHEDULER");
		BackupReporter.setStopRequested(reporter, true);
	}

	public final void onFileEnd(ValueEvent e) {
		BackupReporter.setStopStatus(reporter, "BS_STOP_BY_USER");
		BackupReporter.setStopRequested(reporter, true);
	}

	public final void onFileStart(ValueEvent e) {
		BackupReporter.setStopStatus(reporter, "BS_STOP_BY_SYSTEM_ERROR");
		BackupReporter.setStopRequested(reporter, true);
	}

	public final void onFinish(ValueEvent e) {
		// The event's value must be a LogEvent; any other type makes this cast throw
		// ClassCastException.
		LogEvent le = (LogEvent) e.getValue();

		BackupReporter.getLogEventSource(reporter).fireLogInfoEvent(BackupReporter.getMessageResource(reporter).formatMessage("BS_GENERAL_PROCESS_SMSG", le.message, new Integer(le.level), le.detail));
	}
}
