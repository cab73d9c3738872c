/*
 * Turns each logged value into a message through ObcRes and the key, and sends it to the
 * BackupSetEvent's info, backup, server and local channels; errors get an "[error]" prefix, and
 * skipped items are ignored.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

class BackupLogListener6 extends NullLogListener
{
	/**
	 * One LogEvent is reused and overwritten on every call, so a listener that keeps it will later
	 * see newer messages.
	 */
	LogEvent log = new LogEvent();
	BackupSetEvent evt;
	ObcRes r;
	String key;

	BackupLogListener6(BackupSetEvent evt, ObcRes r, String key)
	{
		this.evt = evt;
		this.r = r;
		this.key = key;
	}

	public final void logInfo(ValueEvent e)
	{
		String msg = r.getLogMessage(key, e);
		evt.fireLogInfoEvent(msg);

		log.message = msg;
		log.detail = "";
		log.level = -1;
		evt.fireLogBackupEvent(log);
		evt.fireLogServerInfoEvent(msg);
		evt.fireLogLocalInfoEvent(msg);
	}

	public final void logError(ValueEvent e)
	{
		String msg = r.getLogMessage(key, e);
		msg = "[error]" + msg;
		evt.fireLogInfoEvent(msg);

		log.message = msg;
		log.detail = "";
		log.level = -1;
		evt.fireLogBackupEvent(log);
		evt.fireLogServerErrorEvent(msg);
		evt.fireLogLocalErrorEvent(msg);
	}

	public final void logSkipped(ValueEvent e)
	{
	}
}
