package com.ixdaria.afc.event;

/**
 * One entry of a backup log. A number that does not apply is -1, a text that does not apply empty.
 */
public class BackupLogEvent {
    public String message = "";
    public String detail = "";
    public String path = "";
    public String name = "";
    public int code = -1;
    public int progress = -1;
    public int level = -1;
    public int status = -1;

    public String toString() {
        return message;
    }
}
