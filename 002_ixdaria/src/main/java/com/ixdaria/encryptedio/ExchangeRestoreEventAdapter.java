/*
 * Turns Exchange restore progress events into messages on the restore-set wrapper of the
 * ExchangeBackup it was built with. Every handler sends the same text twice. The first call is
 * onMessage, onWarning or onError, chosen by severity. The second is the three-argument onMessage
 * with an empty detail and a numeric code. Info and warning handlers forward the event text
 * unchanged, while the error and database-step handlers first resolve their text through
 * ExchangeBackup.getRes(). The wrapper is fetched through the static accessor on each call instead
 * of being held here.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.obc.PayloadEvent;

class ExchangeRestoreEventAdapter extends MSExchangeBackupEvent.Adapter
{
    /**
     * Owning backup task; it serves only as the argument to the static accessors of
     * ExchangeBackup.
     */
    private final ExchangeBackup task;

    ExchangeRestoreEventAdapter(ExchangeBackup eb)
    {
        this.task = eb;
    }

    public void doInfo(PayloadEvent e)
    {
         ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(e.toString());
         ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(e.toString(), "", -1);
    }

    public void doWarn(PayloadEvent e)
    {
         ExchangeBackup.getRestoreSetWrapper(this.task).onWarning(e.toString());
         ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(e.toString(), "", -1);
    }

    public void doError(PayloadEvent e)
    {
        // The event text itself is the resource key, so the error shown is whatever the bundle
        // maps that text to.
        String msg = ExchangeBackup.getRes().getMessage(e.toString());
        ExchangeBackup.getRestoreSetWrapper(this.task).onError(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", -1);
    }

    public void doStartRestoreDatabase(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_START_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", -1);
    }

    public void doEndRestoreDatabase(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_END_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", -1);
    }

    public void doDismountDatabase(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_DISMOUNT_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", -1);
    }

    public void doMountDatabase(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_MOUNT_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", -1);
    }

    public void doRestoreFileToDatabase(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_RESTORE_TO_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg);
        // Passes code 0, whereas every other handler in this class passes -1.
        ExchangeBackup.getRestoreSetWrapper(this.task).onMessage(msg, "", 0);
    }
}
