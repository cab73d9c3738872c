package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.PayloadEvent;

import java.util.EventListener;

/**
 * Every method receives a PayloadEvent whose source is the firing MSExchangeBackupEvent. Backup
 * and log progress messages arrive as formatted text through doInfo.
 */
public interface MSExchangeBackupEvent$Listener extends EventListener
{
    void doInfo(PayloadEvent uEvent);

    void doWarn(PayloadEvent uEvent);

    void doError(PayloadEvent uEvent);

    void doStartSnapShot(PayloadEvent uEvent);

    void doFinishSnapShot(PayloadEvent uEvent);

    void doRetrySnapShot(PayloadEvent uEvent);

    void doStartRestoreDatabase(PayloadEvent uEvent);

    void doEndRestoreDatabase(PayloadEvent uEvent);

    void doDismountDatabase(PayloadEvent uEvent);

    void doMountDatabase(PayloadEvent uEvent);

    void doRestoreFileToDatabase(PayloadEvent uEvent);
}
