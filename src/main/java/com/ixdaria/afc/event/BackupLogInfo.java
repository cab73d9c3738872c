package com.ixdaria.afc.event;

/**
 * One entry of a backup log about a path and where it goes. A number that does not apply is -1,
 * a text that does not apply empty.
 */
public class BackupLogInfo {
    public String message = "";
    public String detail = "";
    public String path = "";
    public String target = "";
    public int code = -1;
    public int percent = -1;

    public int getCode() {
        return code;
    }

    public String toString() {
        return message;
    }
}
