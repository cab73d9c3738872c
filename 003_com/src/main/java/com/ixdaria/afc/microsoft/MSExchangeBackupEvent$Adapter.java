package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.PayloadEvent;

/**
 * Every Listener method is implemented here as a no-op. A subclass overrides only the events it
 * needs, and all other events are ignored.
 */
public abstract class MSExchangeBackupEvent$Adapter implements MSExchangeBackupEvent$Listener
{
    public void doInfo(PayloadEvent uEvent)
    {
    }

    public void doWarn(PayloadEvent uEvent)
    {
    }

    public void doError(PayloadEvent uEvent)
    {
    }

    public void doStartSnapShot(PayloadEvent uEvent)
    {
    }

    public void doFinishSnapShot(PayloadEvent uEvent)
    {
    }

    public void doRetrySnapShot(PayloadEvent uEvent)
    {
    }

    public void doStartRestoreDatabase(PayloadEvent uEvent)
    {
    }

    public void doEndRestoreDatabase(PayloadEvent uEvent)
    {
    }

    public void doDismountDatabase(PayloadEvent uEvent)
    {
    }

    public void doMountDatabase(PayloadEvent uEvent)
    {
    }

    public void doRestoreFileToDatabase(PayloadEvent uEvent)
    {
    }
}
