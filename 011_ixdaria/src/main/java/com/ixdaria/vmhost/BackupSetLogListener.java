/*
 * Relays a job's log events to a backup set's event channels. Info text is first resolved through
 * the resource bundle with messageKey, then fired as local, general and server info. Non-empty raw
 * text is also wrapped in a BackupLogData tagged with sourceName and code -1. Errors get an
 * "[error]" prefix and go to the local and general error channels only, and verbose events are
 * dropped.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupLogData;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.core.ObcRes;

class BackupSetLogListener extends LogListener {
    /**
     * One BackupLogData is reused and overwritten on every logInfo call, so listeners receive the
     * same object each time.
     */
    BackupLogData backupEvent = new BackupLogData();
    BackupSetEvent backupSetEvent;
    ObcRes res;
    String messageKey;
    String sourceName = "";

    BackupSetLogListener(BackupSetEvent backupSetEvent, ObcRes res, String messageKey, String sourceName) {
        this.backupSetEvent = backupSetEvent;
        this.res = res;
        this.messageKey = messageKey;
        this.sourceName = sourceName;
    }

    public void logInfo(ListenerEvent data) {
        String msg;

        msg = data.toString();
        msg = res.getMessage(messageKey, msg);
        backupSetEvent.fireLogLocalInfoEvent(msg);
        backupSetEvent.fireLogInfoEvent(msg);
        backupSetEvent.fireLogServerInfoEvent(msg);
        if (!"".equals(data.toString())) {
            backupEvent.source = sourceName;
            backupEvent.message = data.toString();
            backupEvent.code = -1;
            backupSetEvent.fireLogBackupEvent(backupEvent);
        }
    }

    public void logError(ListenerEvent data) {
        String msg;

        msg = new StringBuffer().append("[error]").append(res.getMessage(messageKey, data)).toString();
        backupSetEvent.fireLogLocalErrorEvent(msg);
        backupSetEvent.fireLogErrorEvent(msg);
    }

    public void logVerbose(ListenerEvent data) {
    }
}
