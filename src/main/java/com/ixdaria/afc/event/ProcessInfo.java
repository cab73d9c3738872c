package com.ixdaria.afc.event;

/**
 * What a task does to one file: the action ("new", "upd", "mov", "cpy", "del"), its message, the
 * file, where it goes and how far it is in percent. A text that does not apply is empty, a number
 * -1.
 */
public class ProcessInfo {
    public String type = "";
    public String message = "";
    public String path = "";
    public String target = "";
    public int percent = -1;
    public int status = -1;

    public ProcessInfo() {
    }

    public ProcessInfo(String type, String message, String path, String target, int percent) {
        this.type = type;
        this.message = message;
        this.path = path;
        this.target = target;
        this.percent = percent;
    }

    public String getAction() { return type; }
    public String getType() { return type; }
    public String getMessage() { return message; }
    public String getFrom() { return path; }
    public String getPath() { return path; }
    public String getTo() { return target; }
    public String getTarget() { return target; }
    public int getPercent() { return percent; }
    public int getStatus() { return status; }

    /** The file's name, the last element of its path. */
    public String getName() {
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return idx < 0 ? path : path.substring(idx + 1);
    }

    public String toString() {
        return message;
    }
}
