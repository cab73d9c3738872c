/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class UserSuspendedException extends FileBackupException
{
    public UserSuspendedException() {
        super("UserSuspendedExpt");
    }

    public UserSuspendedException(String messageKey) {
        super(messageKey);
    }
}
