/*
 * FileBackupException with its own default message key; LocalMoveTask.run catches this type on its
 * own, before its general handler, and then neither logs an error nor updates statistics.
 */
package com.ixdaria.obc.core.bset.file;

public class FileInterruptedException extends FileBackupException
{
    public FileInterruptedException() {
        super("InterruptedExpt");
    }

    public FileInterruptedException(String messageKey) {
        super(messageKey);
    }

    public FileInterruptedException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
