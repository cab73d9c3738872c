/*
 * Sets the owning BackupParams' cancelled flag to true on every file start, end, skip or error
 * event; nothing here ever clears it.
 */
package com.ixdaria.obc;

/**
 * Sets the owner's flag on file log events.
 */
class ReportFlagAdapter extends AbstractLogListener {
    private final BackupParams owner;

    ReportFlagAdapter(BackupParams owner) {
        this.owner = owner;
    }

    public final void onFileStart(LogEvent event) {
        owner.cancelled = true;
    }

    public final void onFileEnd(LogEvent event) {
        owner.cancelled = true;
    }

    public final void onFileSkip(LogEvent event) {
        owner.cancelled = true;
    }

    public final void onFileError(LogEvent event) {
        owner.cancelled = true;
    }
}
