package com.ixdaria.obc;

/**
 * <b>This class defines a default backup job.</b>
 */

public class DefaultBackupJob extends FileBase

{
    /**
     * This public constructor sets all of the values to their defaults.
     */
    public DefaultBackupJob() {
        // Defaults: empty strings, status true, and every time and the lock set to 0.
        this("", true, "", "", "", "", 0, 0, 0, "", "", 0);
    }

    /**
     * This constructor passes the values into the base file class.
     */
    public DefaultBackupJob(String xmlPath, boolean status, String newPath, String backupPath,
        String contextUser, String contextTimestamp, long newMTime, long updatedMTime,
        long deletedMTime, String target, String label, long lock) {
        // Two base values not taken here are fixed: an empty string and 0.
        super(xmlPath, status, newPath, backupPath, contextUser, contextTimestamp, newMTime,
            updatedMTime, deletedMTime, "", target, 0, label, lock);
    }

}
