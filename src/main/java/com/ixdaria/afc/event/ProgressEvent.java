package com.ixdaria.afc.event;

/**
 * The progress of a backup step: what it did (type, message, name, detail, percent) and the
 * sizes and counts it adds to the totals. A number that does not apply is 0.
 */
public class ProgressEvent {
    public String type = "";
    public String message = "";
    public String name = "";
    public String detail = "";
    public int percent = 0;
    public long size = 0;
    public long localSize = 0;
    public long delta = 0;
    public int count = 0;
    public int fileCount = 0;

    public ProgressEvent() {
    }

    public ProgressEvent(String type, String message, String name, String detail, int percent) {
        this.type = type;
        this.message = message;
        this.name = name;
        this.detail = detail;
        this.percent = percent;
    }

    /** The message the event carries. */
    public Object getData() {
        return message;
    }

    public String toString() {
        return message;
    }
}
