package com.ixdaria.afc.event;

/**
 * What a task does to one file: the action, its message, the file and where it goes, and how far
 * it is in percent.
 */
public class ProcessInfo {
    private String action;
    private String message;
    private String from;
    private String to;
    private int percent;
    private int status = -1;

    public ProcessInfo(String action, String message, String from, String to, int percent) {
        this.action = action;
        this.message = message;
        this.from = from;
        this.to = to;
        this.percent = percent;
    }

    public String getAction() { return action; }
    public String getType() { return action; }
    public String getMessage() { return message; }
    public String getFrom() { return from; }
    public String getPath() { return from; }
    public String getTo() { return to; }
    public String getTarget() { return to; }
    public int getPercent() { return percent; }
    public int getStatus() { return status; }

    /** The file's name, the last element of its path. */
    public String getName() {
        int idx = Math.max(from.lastIndexOf('/'), from.lastIndexOf('\\'));
        return idx < 0 ? from : from.substring(idx + 1);
    }
}
