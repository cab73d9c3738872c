/*
 * Routes events from a decrypt run to DecryptCommand's logger, result and listener, all reached
 * through static accessors that take the owning command. Warnings and errors are logged, added as
 * log entries and may lower the result's status. An abort marks the command stopped, and the
 * paused event reports one decrypted file with its formatted size.
 */
package com.ixdaria.backup;

class DecryptLogListener extends BackupEventAdapter {
    private final DecryptCommand manager;

    DecryptLogListener(DecryptCommand cmd) {
        manager = cmd;
    }

    public final void doLogInfo(ValueEvent evt) {
        DecryptCommand.getLogger(manager).logInfo(
                evt.toString());
    }

    public final void doLogWarn(ValueEvent evt) {
        DecryptCommand.getLogger(manager).logWarn(
                evt.toString());
        // A warning only downgrades a plain success; a status that already records an error stays
        // as it is.
        if (DecryptCommand.getResult(manager) != null
                && DecryptCommand.getResult(manager).getStatus().equals(
                        "DECRYPT_STOP_SUCCESS")) {
            DecryptCommand.getResult(manager).setStatus("DECRYPT_STOP_SUCCESS_WITH_WARNING");
        }
        DecryptCommand.getListener(manager).addLogEntry(evt.toString(), "", -1);
    }

    public final void doLogError(ValueEvent evt) {
        Object obj = evt.getValue();
        // For an Exception value the log gets its message, while the log entry below still uses
        // the event text. An error overwrites whatever status the result had.
        String msg = (obj instanceof Exception) ? ((Exception) obj).getMessage()
                : evt.toString();
        DecryptCommand.getLogger(manager).logError(msg);

        if (DecryptCommand.getResult(manager) != null) {
            DecryptCommand.getResult(manager).setStatus("DECRYPT_STOP_SUCCESS_WITH_ERROR");
        }
        DecryptCommand.getListener(manager).addLogEntry(evt.toString(), "", -1);
    }

    public final void onRestoreAborted(ValueEvent evt) {
        // setStopped is static, so it is set even when no result object exists.
        DecryptCommand.setStopped(true);

        if (DecryptCommand.getResult(manager) != null) {
            DecryptCommand.getResult(manager).setStatus("DECRYPT_STOP_BY_USER");
        }
    }

    public final void onRestorePaused(ValueEvent evt) {
        // Expects at least two strings: index 0 is put into the message, and index 1 is a decimal
        // number that SizeFormatter formats. A non-numeric value at index 1 throws
        // NumberFormatException.
        String[] fileInfo = (String[]) evt.getValue();
        String msg = DecryptCommand.getResources().formatMessage(
                "DECRYPT_MGR_FILE_DECRYPTED", fileInfo[0], SizeFormatter
                        .format(Long.parseLong(fileInfo[1])));
        DecryptCommand.getListener(manager).showMessage(msg);
    }
}
