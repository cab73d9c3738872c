package com.ixdaria.afc.event;

/**
 * What a task does to one file, under the name these callers use; see ProcessInfo.
 */
public class UploadProgressInfo extends UploadStatusInfo {
    public UploadProgressInfo() {
    }

    public UploadProgressInfo(String type, String message, String path, String target, int percent) {
        super(type, message, path, target, percent);
    }
}
