/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class JobInterruptedException extends FileBackupException
{
    public JobInterruptedException() {
        super("JobInterruptedExpt");
    }

    public JobInterruptedException(String messageKey) {
        super(messageKey);
    }
}
