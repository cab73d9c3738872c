/*
 * Pairs a backup file with whether nextFile judged it due for upload.
 */
package com.ixdaria.encryptedio;

public class FileCheckResult {
    public BackupFile file;
    public boolean needsUpload;

    public FileCheckResult(BackupFile file, boolean needsUpload) {
        this.file = file;
        this.needsUpload = needsUpload;
    }
}
