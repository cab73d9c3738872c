/*
 * A FileItem built directly from a BackupFile, adding no behaviour of its own.
 */
package com.ixdaria.backup;

public class BackupFileRecord extends FileItem {

    public BackupFileRecord(BackupFile bf) {
        super(bf);
    }

}
