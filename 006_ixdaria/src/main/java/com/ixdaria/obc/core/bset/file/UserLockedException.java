/*
 * FileBackupException with a default message key or a caller's key; it has no constructor taking a
 * cause.
 */
package com.ixdaria.obc.core.bset.file;

public class UserLockedException extends FileBackupException
{
    public UserLockedException() {
        super("UserLockedExpt");
    }

    public UserLockedException(String messageKey) {
        super(messageKey);
    }

}
