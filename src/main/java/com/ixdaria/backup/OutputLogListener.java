package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.vmbackup.ProcessEventAdapter;

/**
 * Logs each line a system backup tool writes, worded by the message key, on the info channels and
 * in the backup log; lines of its error output go to the error channels marked "[error]". The log
 * entries carry the start message of the step as their title.
 */
class OutputLogListener extends ProcessEventAdapter
{
	private final BackupSetEvent event;

	private final ObcRes resource;

	private final String messageKey;

	private final String title;

	OutputLogListener( BackupSetEvent event, ObcRes resource, String messageKey, String title )
	{
		this.event = event;
		this.resource = resource;
		this.messageKey = messageKey;
		this.title = title;
	}

	public void onInfo( ListenerEvent evt )
	{
		String line = evt.toString();
		String message = resource.getMessage( messageKey, line );
		event.fireLogInfoEvent( message );
		event.fireLogServerInfoEvent( message );
		event.fireLogLocalInfoEvent( message );

		// An empty line is shown but not kept in the backup log.
		if ( !"".equals( line ) )
		{
			event.fireLogBackupEvent( newEntry( line ) );
		}
	}

	public void onError( ListenerEvent evt )
	{
		String message = "[error]" + resource.getMessage( messageKey, evt.toString() );
		event.fireLogInfoEvent( message );
		event.fireLogBackupEvent( newEntry( "[error] " + evt ) );
		event.fireLogServerErrorEvent( message );
		event.fireLogLocalErrorEvent( message );
	}

	private BackupLogEntry newEntry( String message )
	{
		BackupLogEntry log = new BackupLogEntry();
		log.message = message;
		log.detail = "";
		log.title = title;
		log.code = -1;
		return log;
	}
}
