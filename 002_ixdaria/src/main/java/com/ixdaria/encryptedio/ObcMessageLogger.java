/*
 * Turns listener events into backup set log events using a single resource message key. Info text
 * is formatted from the key and the event's text and sent to the local, normal and server info
 * logs. A non-empty event text is also sent unformatted as a backup log event with code -1. Errors
 * get an "[error]" prefix and go to the local and normal error logs only, and debug events are
 * dropped.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.ObcRes;

class ObcMessageLogger extends LogListener
{
    /**
     * One instance is reused and overwritten on every logInfo call.
     */
    LogBackupEvent backupLogEvent;

    BackupSetEvent backupSetEvent;
    ObcRes messageRes;
    String messageKey;
    String eventSource = "";

    ObcMessageLogger( BackupSetEvent backupSetEvent, ObcRes messageRes, String messageKey, String eventSource )
    {
        backupLogEvent = new LogBackupEvent();
        this.backupSetEvent = backupSetEvent;
        this.messageRes = messageRes;
        this.messageKey = messageKey;
        this.eventSource = eventSource;
    }

    public void logInfo( ListenerEvent le )
    {
        String args = le.toString();
        String message = messageRes.getMessage( messageKey, args );
        backupSetEvent.fireLogLocalInfoEvent( message );
        backupSetEvent.fireLogInfoEvent( message );
        backupSetEvent.fireLogServerInfoEvent( message );
        if( !"".equals( le.toString() ) )
        {
            backupLogEvent.source = eventSource;
            backupLogEvent.message = le.toString();
            backupLogEvent.code = -1;
            backupSetEvent.fireLogBackupEvent( backupLogEvent );
        }
    }

    public void logError( ListenerEvent le )
    {
        String message = "[error]" + messageRes.getMessage( messageKey, le );
        backupSetEvent.fireLogLocalErrorEvent( message );
        backupSetEvent.fireLogErrorEvent( message );
    }

    public void logDebug( ListenerEvent le )
    {
    }

}
