package com.ixdaria.backup;

/**
 * Adds nothing to LocalFileRecord; it only passes the BackupFile to the parent constructor.
 */
public class BackupFileRecord extends LocalFileRecord {

    public BackupFileRecord(BackupFile bf) {
        super(bf);
    }

}
