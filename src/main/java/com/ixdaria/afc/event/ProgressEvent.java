package com.ixdaria.afc.event;

/**
 * The progress of a backup step (see ProcessInfo) and the sizes and counts it adds to the
 * totals; a size or count that does not apply is 0.
 */
public class ProgressEvent extends ProcessInfo {
    public long size = 0;
    public long localSize = 0;
    public long delta = 0;
    public int count = 0;
    public int fileCount = 0;

    public ProgressEvent() {
    }

    public ProgressEvent(String type, String message, String path, String target, int percent) {
        super(type, message, path, target, percent);
    }

    /** The message the event carries. */
    public Object getData() {
        return message;
    }
}
