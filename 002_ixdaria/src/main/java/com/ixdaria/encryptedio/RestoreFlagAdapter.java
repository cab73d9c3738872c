/*
 * Maps stop, cancel, interrupt and abort requests on a backup set to the same action. Each calls
 * ExchangeBackup.setRunning with true for the task given at construction, so all four requests
 * have one identical effect on that task.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class RestoreFlagAdapter extends BackupSetEventAdapter
{
    private final ExchangeBackup task;

    RestoreFlagAdapter(ExchangeBackup task)
    {
         this.task = task;
    }

    public void onStopRequest(ListenerEvent e)
    {
        ExchangeBackup.setRunning(this.task, true);
    }

    public void onCancelRequest(ListenerEvent e)
    {
        ExchangeBackup.setRunning(this.task, true);
    }

    public void onInterruptRequest(ListenerEvent e)
    {
        ExchangeBackup.setRunning(this.task, true);
    }

    public void onAbortRequest(ListenerEvent e)
    {
        ExchangeBackup.setRunning(this.task, true);
    }
}
