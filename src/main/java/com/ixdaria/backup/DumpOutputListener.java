/*
 * Relays a dump process's output to the owning MySqlDumpBackup's events, using each event's text
 * as the message; when the owner has no events, the output is dropped.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.vmbackup.ProcessEventAdapter;

/**
 * Logs what mysqldump writes to the set's events.
 */
class DumpOutputListener extends ProcessEventAdapter
{
	private final MySqlDumpBackup owner;

	DumpOutputListener(MySqlDumpBackup owner)
	{
		this.owner = owner;
	}

	public void onInfo(ListenerEvent evt)
	{
		String message = evt.toString();

		if (owner.events != null)
		{
			// Info goes to the general, local and server logs; errors below go only to the first
			// two.
			owner.events.fireLogInfoEvent(message);
			owner.events.fireLogLocalInfoEvent(message);
			owner.events.fireLogServerInfoEvent(message);
		}
	}

	public void onError(ListenerEvent evt)
	{
		String message = evt.toString();

		if (owner.events != null)
		{
			owner.events.fireLogErrorEvent(message);
			owner.events.fireLogLocalErrorEvent(message);
		}
	}
}
