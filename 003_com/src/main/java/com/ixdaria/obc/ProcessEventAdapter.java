/*
 * Turns log events into updates on a BackupProgressDialog. Each handler checks the payload type
 * first and silently ignores a payload of any other type.
 */
package com.ixdaria.obc;

/**
 * Forwards log events to the owning progress dialog.
 */
class ProcessEventAdapter extends AbstractLogListener {
    private final BackupProgressDialog owner;

    ProcessEventAdapter(BackupProgressDialog owner) {
        this.owner = owner;
    }

    public final void onPrepare(LogEvent event) {
        owner.enableClose();
    }

    public final void onRestore(LogEvent event) {
        // finishBackup runs for every restore event, but the report is shown only when the payload
        // is exactly "[warn]" or "[erro]".
        owner.finishBackup();
        Object obj = event.getPayload();
        if (!(obj instanceof String)) {
            return;
        }
        String s = (String) obj;
        if ("[warn]".equals(s) || "[erro]".equals(s)) {
            owner.showReport(s);
        }
    }

    public final void onFileSkip(LogEvent event) {
        owner.interrupted = true;
    }

    public final void onRetry(LogEvent event) {
        owner.completed = true;
    }

    public final void onRecover(LogEvent event) {
        Object obj = event.getPayload();
        if (obj instanceof KeyValueEntry) {
            // The entry's key, value and index go to setFileProgress in that order.
            owner.setFileProgress(((KeyValueEntry) obj).getKey(), ((KeyValueEntry) obj).getValue(), ((KeyValueEntry) obj).getIndex());
        }
    }

    public final void onConnect(LogEvent event) {
        Object obj = event.getPayload();
        if (obj instanceof Float) {
            // The float is truncated, not rounded: a payload of 42.9f shows as 42.
            owner.setProgressValue(((Float) obj).intValue());
        }
    }

    public final void onDisconnect(LogEvent event) {
        Object obj = event.getPayload();
        if (obj instanceof TimeRange) {
            owner.setElapsedTime(((TimeRange) obj).getStartTime(), ((TimeRange) obj).getEndTime());
        }
    }

    public final void onLogin(LogEvent event) {
        Object obj = event.getPayload();
        if (obj instanceof SizeRange) {
            // The SizeRange minimum and maximum go to setUploadedSize in that order.
            owner.setUploadedSize(((SizeRange) obj).getMin(), ((SizeRange) obj).getMax());
        }
    }

    public final void onLogout(LogEvent event) {
        Object obj = event.getPayload();
        if (obj instanceof Long) {
            // Only a Long payload is used; an Integer payload, for example, is ignored.
            owner.setTransferRate((Long) obj);
        }
    }
}
