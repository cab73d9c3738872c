package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupEvent$Adapter;

/**
 * Sends Exchange restore events to the restore log, each both as a log line and as an entry.
 */
class ExchangeRestoreEventAdapter extends MSExchangeBackupEvent$Adapter
{
    private final ExchangeBackup task;

    ExchangeRestoreEventAdapter(ExchangeBackup eb)
    {
        this.task = eb;
    }

    public void doInfo(ListenerEvent e)
    {
         ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(e.toString());
         ExchangeBackup.getRestoreSetWrapper(this.task).addLog(e.toString(), "", -1);
    }

    public void doWarn(ListenerEvent e)
    {
         ExchangeBackup.getRestoreSetWrapper(this.task).logWarn(e.toString());
         ExchangeBackup.getRestoreSetWrapper(this.task).addLog(e.toString(), "", -1);
    }

    public void doError(ListenerEvent e)
    {
        // The error event's text is a message key; the resolved message is what gets logged.
        String msg = ExchangeBackup.getRes().getMessage(e.toString());
        ExchangeBackup.getRestoreSetWrapper(this.task).logError(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", -1);
    }

    public void doStartRestoreDatabase(ListenerEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_START_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", -1);
    }

    public void doEndRestoreDatabase(ListenerEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_END_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", -1);
    }

    public void doDismountDatabase(ListenerEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_DISMOUNT_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", -1);
    }

    public void doMountDatabase(ListenerEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_MOUNT_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(msg);
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", -1);
    }

    public void doRestoreFileToDatabase(ListenerEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("BS_RESTORE_TO_EXCHANGE_DATABASE");
        ExchangeBackup.getRestoreSetWrapper(this.task).logInfo(msg);
        // This entry alone uses code 0; every other entry here uses -1.
        ExchangeBackup.getRestoreSetWrapper(this.task).addLog(msg, "", 0);
    }
}
