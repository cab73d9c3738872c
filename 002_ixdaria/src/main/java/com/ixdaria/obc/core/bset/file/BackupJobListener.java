/*
 * Relays job events from the backup run to the owning BackupToLocalTask. Progress messages are
 * formatted with the owner's resources, passed through decorateMessage and fired as info log
 * events on the owner's backupEvent. Finish, failure and abort each set the owner's stopped flag
 * and cancel its VirtualMachineFile manager when one is set.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.ProcessInfo;

class BackupJobListener extends BackupSetEventAdapter
{
    private final BackupToLocalTask owner;

    BackupJobListener(BackupToLocalTask owner) { this.owner = owner; }

    public synchronized void onIdle(ListenerEvent e)
    {
    }

    public synchronized void onProgressMessage(ListenerEvent e)
    {
        ProcessInfo infoEvt = (ProcessInfo)e.getData();
        String type = infoEvt.getType();
        String mainMsg = infoEvt.getMessage();
        int status = infoEvt.getStatus();

        String path = infoEvt.getPath();
        String dest = infoEvt.getTarget();
        // A non-empty target is appended to the path, e.g. path "a.txt" and target "b.txt" give
        // "a.txt -> b.txt".
        if (!"".equals(dest))
        {
            path = path + " -> " + dest;
        }

        String msg;
        // A status of -1 means there is no number to show, so the plain message key is used
        // instead.
        if (status != -1)
        {
            msg = owner.resources.getMessage("BS_GENERAL_PROCESS_SMSG", mainMsg, new Integer(status), path);
        }
        else
        {
            msg = owner.resources.getMessage("BS_GENERAL_MSG", mainMsg, path);
        }

        msg = owner.decorateMessage(msg);

        owner.backupEvent.fireLogInfoEvent(new MessageEvent(type, msg));
    }

    public void onFinished(ListenerEvent e)
    {
        owner.stopped = true;
        // getManager reads the owner's private manager, and the null check stops a task without
        // one from throwing here.
        if (BackupToLocalTask.getManager(owner) != null) BackupToLocalTask.getManager(owner).cancel();
    }
    public void onFailed(ListenerEvent e)
    {
        owner.stopped = true;
        if (BackupToLocalTask.getManager(owner) != null) BackupToLocalTask.getManager(owner).cancel();
    }
    public void onAborted(ListenerEvent e)
    {
        owner.stopped = true;
        if (BackupToLocalTask.getManager(owner) != null) BackupToLocalTask.getManager(owner).cancel();
    }
}
