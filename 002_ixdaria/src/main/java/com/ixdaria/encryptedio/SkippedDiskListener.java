/*
 * Turns a skipped-disk event into a formatted message and sends it through the owning
 * UploadVMwareCmd's event as both an info event and a log backup event.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogBackupEvent;

class SkippedDiskListener extends BackupSetEventAdapter
{
    SkippedDiskListener(UploadVMwareCmd sender)
    {
        super();
        this.owner = sender;
    }

    /**
     * The event's toString supplies the disk path. The log entry carries an empty detail and code
     * -1.
     */
    public synchronized void onSkippedDisk(ListenerEvent e)
    {
        String diskPath = e.toString();
        String message = "";
        message = owner.resource.getMessage("VMWARE_INDEP_DISK_SKIPPED", diskPath);
        message = owner.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message);

        owner.event.fireInfoEvent(message);
        LogBackupEvent logMsg = new LogBackupEvent();
        logMsg.message = message;
        logMsg.detail = "";
        logMsg.code = -1;

        owner.event.fireLogBackupEvent(logMsg);

    }

    private final UploadVMwareCmd owner;

}
