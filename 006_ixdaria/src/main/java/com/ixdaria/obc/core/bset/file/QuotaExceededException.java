/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class QuotaExceededException extends FileBackupException
{

    public QuotaExceededException() {
        super("QuotaExceededExpt");
    }

    public QuotaExceededException(String messageKey) {
        super(messageKey);
    }

}
