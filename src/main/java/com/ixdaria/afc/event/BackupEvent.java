package com.ixdaria.afc.event;

/**
 * What a backup does to one item (see ProcessInfo), with the item's name and the progress of the
 * whole backup.
 */
public class BackupEvent extends ProcessInfo {
    public String name = "";
    public int progress = -1;

    public BackupEvent() {
    }

    public BackupEvent(String type, String message, String path, String target, int percent) {
        super(type, message, path, target, percent);
    }
}
