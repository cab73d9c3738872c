/*
 * BackupFileException subtype that is the parent of FileInterruptedException, the quota exceptions
 * and several others here; both constructors forward the message key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class FileBackupException extends BackupFileException
{

    public FileBackupException(String messageKey) {
        super(messageKey);
    }

    public FileBackupException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
