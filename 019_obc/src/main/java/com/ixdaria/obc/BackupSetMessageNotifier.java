/*
 * MessageHandler that turns each message into resource text and publishes it on the BackupSetEvent
 * twice: once as an info event and once as a backup log entry.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

class BackupSetMessageNotifier
    implements MessageHandler
{
    BackupSetMessageNotifier(VMwareVmBackupTask owner0, BackupSetEvent event0, ObcRes res0)
    {
        owner = owner0;
        event = event0;
        res = res0;
    }
    
    public void handleMessage(String message)
    {
        // The message is formatted by the VMWARE_INDEP_DISK_SKIPPED resource, and that result is
        // formatted again by BS_GENERAL_MSG_WITH_SYMBOL.
        String formatted = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage("VMWARE_INDEP_DISK_SKIPPED", message));
        event.fireInfoEvent(formatted);
        BackupLogEntry log = new BackupLogEntry();
        log.message = formatted;
        log.detail = "";
        log.code = -1;
        event.fireLogBackupEvent(log);
    }
    
    BackupSetEvent event;
    ObcRes res;
    private final VMwareVmBackupTask owner;
}
