package com.ixdaria.afc.event;

/**
 * One entry of a backup log, with the machine and thread that made it. A number that does not apply is -1, a text that does not apply empty.
 */
public class BackupLogEntry {
    public String message = "";
    public String detail = "";
    public String title = "";
    public String backupComputerName = "";
    public int code = -1;
    public int index = -1;
    public long backupThreadID = -1;

    public String toString() {
        return message;
    }
}
