package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;

/**
 * Forwards the SQL Server backup messages to the owner's BackupSetEvent. Info goes to the general,
 * backup and server logs, while warnings and errors skip the server log. Every backup log entry
 * has an empty detail and level -1.
 */
class BackupEventListener5 extends SQLServerBackupEvent.Adapter
{
	private final SqlServerBackup owner;

	BackupEventListener5(SqlServerBackup owner)
	{
		this.owner = owner;
	}

	public void doInfo(ListenerEvent listenerEvent)
	{
		BackupSetEvent events = SqlServerBackup.getBackupSetEvent(owner);
		events.fireLogInfoEvent(listenerEvent.toString());
		events.fireLogBackupEvent(newLog(listenerEvent));
		events.fireLogServerInfoEvent(listenerEvent.toString());
	}

	public void doWarn(ListenerEvent listenerEvent)
	{
		BackupSetEvent events = SqlServerBackup.getBackupSetEvent(owner);
		events.fireLogWarnEvent(listenerEvent.toString());
		events.fireLogBackupEvent(newLog(listenerEvent));
	}

	public void doError(ListenerEvent listenerEvent)
	{
		BackupSetEvent events = SqlServerBackup.getBackupSetEvent(owner);
		events.fireLogErrorEvent(listenerEvent.toString());
		events.fireLogBackupEvent(newLog(listenerEvent));
	}

	private static LogEvent newLog(ListenerEvent listenerEvent)
	{
		LogEvent log = new LogEvent();
		log.message = listenerEvent.toString();
		log.detail = "";
		log.level = -1;
		return log;
	}
}
