package com.ixdaria.afc.event;

/**
 * A backup log entry with the source (the item being backed up) it is about.
 */
public class BackupLogData extends BackupLogEntry {
    public String source = "";
}
