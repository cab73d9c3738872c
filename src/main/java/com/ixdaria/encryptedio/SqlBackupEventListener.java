/*
 * Relays a SQL Server backup's info, warning and error events to the owner's backup set event at
 * the matching log level, passing each event's data on unchanged.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.microsoft.SQLServerBackupEvent;

/**
 * Passes the SQL Server backup's messages on to the owner's backup set log.
 */
class SqlBackupEventListener extends SQLServerBackupEvent.Adapter
{
	private final SQLServerBackupManager owner;

	SqlBackupEventListener(SQLServerBackupManager owner)
	{
		this.owner = owner;
	}

	public void doInfo(ListenerEvent e)
	{
		// The owner's backup set event is fetched through a static accessor on every call, not
		// kept in this listener.
		SQLServerBackupManager.getBackupSetEvent(owner).fireLogInfoEvent(e.getData());
	}

	public void doWarn(ListenerEvent e)
	{
		SQLServerBackupManager.getBackupSetEvent(owner).fireLogWarnEvent(e.getData());
	}

	public void doError(ListenerEvent e)
	{
		SQLServerBackupManager.getBackupSetEvent(owner).fireLogErrorEvent(e.getData());
	}
}
