/*
 * Formats a task's log text through one message key fixed at construction and broadcasts the
 * result via a BackupSetEvent. On task start the message goes out as info to the general, server
 * and local logs, and the raw text becomes a backup log row when it is non-empty. On task finish
 * the message is prefixed with "[error]" and sent as info and as server and local errors. Task
 * errors are ignored.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

class BackupSetMessageLogger extends NullTaskListener
{
    /**
     * One entry object is refilled and fired on every call rather than a new one being made each
     * time.
     */
    BackupLogEvent logEntry = new BackupLogEvent();
    BackupSetEvent event;
    ObcRes resources;
    String messageKey;
    
    BackupSetMessageLogger(final BackupSetEvent event, final ObcRes resources, final String messageKey)
    {
        this.event = event;
        this.resources = resources;
        this.messageKey = messageKey;
    }
    
    public final void onTaskStart(LogEvent logEvent)
    {
        String tArgument = logEvent.toString();
        String tVolume = resources.getMessage(messageKey,
            tArgument);
        
        event.fireLogInfoEvent(tVolume);
        event.fireLogServerInfoEvent(tVolume);
        event.fireLogLocalInfoEvent(tVolume);

        // An empty event text produces no backup log row, although the formatted message is still
        // sent.
        if (!"".equals(logEvent.toString()))
        {
            logEntry.key = logEvent.toString();
            logEntry.value = "";
            logEntry.index = -1;
            event.fireLogBackupEvent(logEntry);
        }
    }
    
    public final void onTaskFinish(LogEvent logEvent)
    {
        Object tArgument = null;
        
        tArgument = logEvent;
        
        // The LogEvent object itself is the format argument here, whereas onTaskStart passes its
        // string.
        String tVolume = resources.getMessage(messageKey, tArgument);
        String msgHead = "[error]";

        // The info and error messages use "[error]" with no space, while the backup row uses
        // "[error] " followed by the raw event text instead of the formatted message.
        event.fireLogInfoEvent(msgHead + tVolume);
        logEntry.key = "[error] " + logEvent.toString();
        logEntry.value = "";
        logEntry.index = -1;
        event.fireLogBackupEvent(logEntry);
        event.fireLogServerErrorEvent(msgHead + tVolume);
        event.fireLogLocalErrorEvent(msgHead + tVolume);
    }
    
    public final void onTaskError(LogEvent logEvent)
    {
    }
}
