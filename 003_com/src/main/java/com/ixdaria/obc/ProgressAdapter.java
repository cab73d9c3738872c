/*
 * Log listener for a FileCopyTask that refreshes the task's transfer manager on file start, end
 * and error, and on directory end; it overrides no other events.
 */
package com.ixdaria.obc;

class ProgressAdapter
        extends AbstractLogListener {

    ProgressAdapter(FileCopyTask filecopytask) {
        owner = filecopytask;
    }

    public final void onFileError(PayloadEvent fileevent) {
        FileCopyTask.getTransferManager(owner).refresh();
    }

    public final void onFileEnd(PayloadEvent fileevent) {
        FileCopyTask.getTransferManager(owner).refresh();
    }

    public final void onFileStart(PayloadEvent fileevent) {
        FileCopyTask.getTransferManager(owner).refresh();
    }

    public final void onDirEnd(PayloadEvent fileevent) {
        FileCopyTask.getTransferManager(owner).refresh();
    }

    private final FileCopyTask owner;
}
