package com.ixdaria.backup;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.vmbackup.ProcessEventAdapter;

import java.text.MessageFormat;

/**
 * Logs what a pre- or post-backup command writes to the task's event as "[name] line": output as
 * info (local and server), errors as errors. Nothing is logged while the task has no event.
 */
class CommandLogListener extends ProcessEventAdapter
{
	private final BaseBackupTask task;

	private final String name;

	CommandLogListener( BaseBackupTask task, String name )
	{
		this.task = task;
		this.name = name;
	}

	public void onInfo( ListenerEvent evt )
	{
		String message = MessageFormat.format( "[{0}] {1}", new Object[] { name, evt } );
		if ( task.event != null )
		{
			task.event.fireLogInfoEvent( message );
			task.event.fireLogServerInfoEvent( message );
		}
	}

	public void onError( ListenerEvent evt )
	{
		String message = MessageFormat.format( "[{0}] {1}", new Object[] { name, evt } );
		if ( task.event != null )
		{
			task.event.fireLogErrorEvent( message );
		}
	}
}
