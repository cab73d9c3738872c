/*
 * Backup listener that re-packs the schedule dialog whenever a pack request event arrives,
 * ignoring the event's contents.
 */
package com.ixdaria.obc;

class PackOnEventAdapter extends EmptyBackupListener {
    private final BackupScheduleDialog2 owner;
    
    PackOnEventAdapter(BackupScheduleDialog2 dialog) {
        this.owner = dialog;
    }
    
    public final void onRequestPack(PayloadEvent2 evt) {
        owner.pack();
    }
}
