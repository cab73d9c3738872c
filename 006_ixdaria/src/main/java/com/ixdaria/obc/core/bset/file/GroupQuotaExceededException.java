/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class GroupQuotaExceededException extends FileBackupException
{
    public GroupQuotaExceededException() {
        super("GroupQuotaExceededExpt");
    }

    public GroupQuotaExceededException(String messageKey) {
        super(messageKey);
    }
}
