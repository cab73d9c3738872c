/*
 * Handles delta-merge listener events for a MergeRestoreTask by forwarding them to that task's
 * session UI, reaching the session and label through MergeRestoreTask's static accessors. An error
 * pauses the UI with the event. A warning reports the DELTA_MERGE text both as progress and as a
 * message tagged with the task's label. Completion does the same with DELTA_MERGE and BS_COMPLETE
 * joined by the central-symbol template.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

class MergeRestoreListener extends DeltaListenerAdapter {
    
    private final MergeRestoreTask owner;
    
    MergeRestoreListener(MergeRestoreTask owner) {
        this.owner = owner;
    }
    
    public void onError(ListenerEvent e) {
        MergeRestoreTask.getSession(owner).ui.onPaused(e);
    }

    public void onWarning(ListenerEvent e) {
        final String msg1 = MergeRestoreTask.getSession(owner).messages.getMessage("DELTA_MERGE");
        MergeRestoreTask.getSession(owner).ui.onProgress(msg1);
        MergeRestoreTask.getSession(owner).ui.onMessage(msg1, MergeRestoreTask.getLabel(owner), -1);
    }
    
    public void onDone(ListenerEvent e) {
        final String msg1 = MergeRestoreTask.getSession(owner).messages.getMessage("DELTA_MERGE");
        final String msg2 = MergeRestoreTask.getSession(owner).messages.getMessage("BS_COMPLETE");
        final String msg3 = MergeRestoreTask.getSession(owner).messages.getMessage(
                "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg1, msg2);
        MergeRestoreTask.getSession(owner).ui.onProgress(msg3);
        MergeRestoreTask.getSession(owner).ui.onMessage(msg3, MergeRestoreTask.getLabel(owner), -1);
    }
}
