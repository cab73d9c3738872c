package com.ixdaria.afc.event;

/**
 * What a task does to one file, under the name these callers use; see ProcessInfo.
 */
public class FileProgressEvent extends StatusInfo {
    public FileProgressEvent() {
    }

    public FileProgressEvent(String type, String message, String path, String target, int percent) {
        super(type, message, path, target, percent);
    }
}
