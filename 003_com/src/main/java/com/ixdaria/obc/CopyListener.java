/*
 * Reports an Exchange restore's progress into the ExchangeBackupJob's restore configuration. Each
 * handler logs one message at a fixed level and appends the same text with addLog(message, "", 0).
 * The info, warning and error events use the event's own text. The database start, end, dismount,
 * mount and restore-file events ignore their argument and use a resource message looked up through
 * ExchangeBackupJob.getResources.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;

class CopyListener extends MSExchangeBackupEvent.Adapter {

    /**
     * Each handler fetches the configuration through ExchangeBackupJob.getRestoreConfig at call
     * time instead of keeping its own reference.
     */
    private final ExchangeBackupJob restorejob;

    CopyListener(ExchangeBackupJob restorejob) {
        this.restorejob = restorejob;
    }

    public final void doInfo(LogEvent arg) {
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(arg.toString());
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(arg.toString(), "", 0);
    }

    public final void doWarn(LogEvent arg) {
        ExchangeBackupJob.getRestoreConfig(restorejob).logWarn(arg.toString());
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(arg.toString(), "", 0);
    }

    public final void doError(LogEvent arg) {
        ExchangeBackupJob.getRestoreConfig(restorejob).logError(arg.toString());
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(arg.toString(), "", 0);
    }

    public final void doStartRestoreDatabase(LogEvent arg) {
    	// The key is looked up without arguments, so none of the event's detail reaches the logged
    	// message.
    	String message = ExchangeBackupJob.getResources().getMessage("BS_START_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(message);
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(message, "", 0);
    }

    public final void doEndRestoreDatabase(LogEvent arg) {
    	String message = ExchangeBackupJob.getResources().getMessage("BS_END_RESTORE_EXCHANGE_DATABASE");
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(message);
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(message, "", 0);
    }

    public final void doDismountDatabase(LogEvent arg) {
    	String message = ExchangeBackupJob.getResources().getMessage("BS_DISMOUNT_EXCHANGE_DATABASE");
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(message);
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(message, "", 0);
    }

    public final void doMountDatabase(LogEvent arg2) {
    	String message = ExchangeBackupJob.getResources().getMessage("BS_MOUNT_EXCHANGE_DATABASE");
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(message);
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(message, "", 0);
    }

    public final void doRestoreFileToDatabase(LogEvent arg) {
    	String message = ExchangeBackupJob.getResources().getMessage("BS_RESTORE_TO_EXCHANGE_DATABASE");
        ExchangeBackupJob.getRestoreConfig(restorejob).logInfo(message);
        ExchangeBackupJob.getRestoreConfig(restorejob).addLog(message, "", 0);
    }

}
