/*
 * Reports Exchange snapshot progress and generic info, warning and error events as log events on
 * the BackupSetEvent of the owning ExchangeBackup. Each handler builds one message and fires it on
 * several channels in a fixed order. First comes a severity-specific log event, then a
 * LogBackupEvent record with empty detail and code -1, then the matching local event. Snapshot
 * start and finish also go to the server info log, and retries are logged as warnings. Info and
 * warning handlers pass the event text unchanged. Error, start, finish and retry handlers build
 * their text through ExchangeBackup.getRes().
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.obc.PayloadEvent;

class SnapShotEventAdapter extends MSExchangeBackupEvent.Adapter
{
    /**
     * Owning task, passed to ExchangeBackup.getBackupSetEvent on every call to reach its event
     * channel.
     */
    private final ExchangeBackup task;

    SnapShotEventAdapter(ExchangeBackup eb)
    {
        this.task = eb;
    }

    public void doInfo(PayloadEvent e)
    {
         ExchangeBackup.getBackupSetEvent(this.task).fireLogInfoEvent(e.toString());
         // A structured log record carrying the same text, sent between the info event and the
         // local info event.
         LogBackupEvent logEvent = new LogBackupEvent();
         logEvent.message = e.toString();
         logEvent.detail = "";
         logEvent.code = -1;
         ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
         ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalInfoEvent(e.toString());
    }

    public void doWarn(PayloadEvent e)
    {
         ExchangeBackup.getBackupSetEvent(this.task).fireLogWarnEvent(e.toString());
        LogBackupEvent logEvent = new LogBackupEvent();
         logEvent.message = e.toString();
         logEvent.detail = "";
         logEvent.code = -1;
         ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
         ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalWarnEvent(e.toString());
    }

    public void doError(PayloadEvent e)
    {
        // The event text is used as the resource key, not shown directly.
        String msg = ExchangeBackup.getRes().getMessage(e.toString());
        ExchangeBackup.getBackupSetEvent(this.task).fireLogErrorEvent(msg);
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.code = -1;
        ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalErrorEvent(msg);
    }

    public void doStartSnapShot(PayloadEvent e)
    {
        // Nested lookup: the snapshot-start text becomes the argument of the general message
        // format.
        String msg = ExchangeBackup.getRes().getMessage("BS_GENERAL_MSG_WITH_SYMBOL", ExchangeBackup.getRes().getMessage("SC_SNAPSHOT_START"));
        ExchangeBackup.getBackupSetEvent(this.task).fireLogInfoEvent(msg);
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.code = -1;
        ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalInfoEvent(msg);
        // Only start and finish also reach the server log; info, warning, error and retry handlers
        // do not.
        ExchangeBackup.getBackupSetEvent(this.task).fireLogServerInfoEvent(msg);
    }

    public void doFinishSnapShot(PayloadEvent e)
    {
        String msg = ExchangeBackup.getRes().getMessage("SC_SNAPSHOT_CREATED");
        ExchangeBackup.getBackupSetEvent(this.task).fireLogInfoEvent(msg);
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.code = -1;
        ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalInfoEvent(msg);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogServerInfoEvent(msg);
    }

    public void doRetrySnapShot(PayloadEvent e)
    {
        // The event text becomes the argument inserted into the retry message.
        String object = e.toString();
        String msg = ExchangeBackup.getRes().getMessage("SC_RETRY_MSG", object);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogWarnEvent(msg);
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = msg;
        logEvent.detail = "";
        logEvent.code = -1;
        ExchangeBackup.getBackupSetEvent(this.task).fireLogBackupEvent(logEvent);
        ExchangeBackup.getBackupSetEvent(this.task).fireLogLocalWarnEvent(msg);
    }
}
