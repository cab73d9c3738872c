/*
 * Forwards log events from the VirtualMachineFile event sender to the owning task's backupEvent,
 * passing each text through the owner's decorateMessage first. Backup logs go out both as a
 * LogBackupEvent and as an info log, and info logs do the same only in verbose mode. Warnings and
 * errors go to their own log levels, and local-copy logs are routed by the type of their data.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.LogEventAdapter;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.ProcessInfo;
import com.ixdaria.obc.core.ObcLog;

class BackupLogListener extends LogEventAdapter
{
    private final BackupToLocalTask owner;
    
    BackupLogListener(BackupToLocalTask owner) { this.owner = owner; }

    public void onBackupLog(ListenerEvent e)
    {
        String msg = owner.decorateMessage(e.toString());

        LogBackupEvent lbe = new LogBackupEvent();
        lbe.message = msg;
        // The event carries no path and a status of -1, the value BackupJobListener also treats as
        // having no status number.
        lbe.path = "";
        lbe.status = -1;
        owner.backupEvent.fireLogBackupEvent(lbe);
        owner.backupEvent.fireLogInfoEvent(msg);
    }

    public void onInfoLog(ListenerEvent e)
    {
        // When ObcLog.VERBOSE is false, info logs are dropped entirely.
        if (ObcLog.VERBOSE)
        {
            String msg = owner.decorateMessage(e.toString());

            LogBackupEvent lbe = new LogBackupEvent();
            lbe.message = msg;
            lbe.path = "";
            lbe.status = -1;
            owner.backupEvent.fireLogBackupEvent(lbe);

            owner.backupEvent.fireLogInfoEvent(msg);
        }
    }

    public void onWarning(ListenerEvent e)
    {
        String msg = owner.decorateMessage(e.toString());

        owner.backupEvent.fireLogWarnEvent(msg);
    }

    public void onError(ListenerEvent e)
    {
        String msg = owner.decorateMessage(e.toString());

        owner.backupEvent.fireLogErrorEvent(msg);
    }

    public void onLocalCopyLog(ListenerEvent e)
    {

        Object data = e.getData();
        // Data of any other type, including null, is ignored.
        if (data instanceof ProcessInfo)
        {
            owner.backupEvent.fireLogLocalCopyInfoEvent(data);
        }
        else if (data instanceof LocalProcessInfo)
        {
            owner.backupEvent.fireSetLocalProcessEvent(data);
        }
        else if (data instanceof MessageEvent)
        {
            MessageEvent infoEvent = (MessageEvent)data;
            owner.backupEvent.fireLogInfoEvent(infoEvent);
        }
    }
}
