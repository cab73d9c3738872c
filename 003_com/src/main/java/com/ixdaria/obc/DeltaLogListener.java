/*
 * Turns delta events from an Uploader into that uploader's log events. Download-start,
 * download-end and generation-progress events each become a localized message. That message gets
 * the local-copy label when the uploader's localCopy flag is set. It is then fired as an info
 * event, as a backup-log entry tied to the current file, and as a local info event, in that order.
 * Errors are fired to both the local and the general error logs.
 */
package com.ixdaria.obc;

class DeltaLogListener extends EmptyEventListener {
    private final Uploader task;

    DeltaLogListener(Uploader backuptolocal) {
        task = backuptolocal;
    }

    public final void onError(PayloadEvent logevent) {
        task.event.fireLogLocalErrorEvent(logevent.toString());
        task.event.fireLogErrorEvent(logevent.toString());
    }

    public final void onDeltaDownloadStart(PayloadEvent logevent) {
        String s = Uploader.res.getMessage("DB_DOWNLOAD_DELTA_INFO_START", logevent.toString());
        if (task.localCopy) {
            // The message is rewrapped in BS_GENERAL_MSG, with the BS_LOCAL_COPY text as the first
            // argument and the original message as the second.
            s = Uploader.res.getMessage("BS_GENERAL_MSG", Uploader.res.getMessage("BS_LOCAL_COPY"), s);
        }
        task.event.fireLogInfoEvent(s);
        KeyValueEntry keyvalueentry = new KeyValueEntry();
        keyvalueentry.key = s;
        keyvalueentry.value = task.currentFile;
        // Every entry these callbacks fire uses index -1 and the uploader's current file as value.
        keyvalueentry.index = -1;
        task.event.fireLogBackupEvent(keyvalueentry);
        task.event.fireLogLocalInfoEvent(s);
    }

    public final void onDeltaDownloadEnd(PayloadEvent logevent) {
        String s = Uploader.res.getMessage("DB_DOWNLOAD_DELTA_INFO_END", logevent.toString());
        if (task.localCopy) {
            s = Uploader.res.getMessage("BS_GENERAL_MSG", Uploader.res.getMessage("BS_LOCAL_COPY"), s);
        }
        task.event.fireLogInfoEvent(s);
        KeyValueEntry keyvalueentry = new KeyValueEntry();
        keyvalueentry.key = s;
        keyvalueentry.value = task.currentFile;
        keyvalueentry.index = -1;
        task.event.fireLogBackupEvent(keyvalueentry);
        task.event.fireLogLocalInfoEvent(s);
    }

    public final void onDeltaGenerateProgress(PayloadEvent logevent) {
        String s = logevent.toString();
        // The progress text is passed as a one-element Object array to fill
        // DB_GENERATE_DELTA_PERCENT.
        Object args[] = new Object[1];
        args[0] = s;
        s = Uploader.res.getMessage("DB_GENERATE_DELTA_PERCENT", args);
        if (task.localCopy) {
            s = Uploader.res.getMessage("BS_GENERAL_MSG", Uploader.res.getMessage("BS_LOCAL_COPY"), s);
        }
        task.event.fireLogInfoEvent(s);
        KeyValueEntry keyvalueentry = new KeyValueEntry();
        keyvalueentry.key = s;
        keyvalueentry.value = task.currentFile;
        keyvalueentry.index = -1;
        task.event.fireLogBackupEvent(keyvalueentry);
        task.event.fireLogLocalInfoEvent(s);
    }
}
