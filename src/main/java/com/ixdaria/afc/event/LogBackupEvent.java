package com.ixdaria.afc.event;

/**
 * One entry of a backup log. The fields are filled in by the code that logs; a number that does
 * not apply is -1 and a text that does not apply is empty.
 */
public class LogBackupEvent {
    public String message = "";
    public String detail = "";
    public String title = "";
    public String path = "";
    public String localPath = "";
    public String pathInfo = "";
    public String file = "";
    public String source = "";
    public int code = -1;
    public int type = -1;
    public int status = -1;
    public int progress = -1;
    public int percent = -1;
    public int value = -1;

    public String toString() {
        return message;
    }
}
