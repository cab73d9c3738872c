package com.ixdaria.afc.event;

/**
 * One line of a backup log. A number that does not apply is -1, a text that does not apply empty.
 */
public class LogEvent {
    public String message = "";
    public String detail = "";
    public String details = "";
    public String source = "";
    public int code = -1;
    public int progress = -1;

    public String toString() {
        return message;
    }
}
