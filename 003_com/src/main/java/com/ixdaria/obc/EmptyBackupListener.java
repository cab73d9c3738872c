/*
 * No-op base for TaskStateListener, so subclasses override only the start, progress or end
 * callbacks they need.
 */
package com.ixdaria.obc;

public abstract class EmptyBackupListener implements TaskStateListener {

    public EmptyBackupListener() {
    }

    public void onTaskStart(PayloadEvent2 event) {
    }

    public void onTaskProgress(PayloadEvent2 event) {
    }

    public void onTaskEnd(PayloadEvent2 event) {
    }
}
