/*
 * FileBackupException carrying a default message key unless the caller passes another; unlike
 * FileBackupException itself, it has no constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class GroupTotalQuotaExceededException extends FileBackupException
{
    public GroupTotalQuotaExceededException() {
        super("GroupTotalQuotaExceededExpt");
    }

    public GroupTotalQuotaExceededException(String messageKey) {
        super(messageKey);
    }
}
