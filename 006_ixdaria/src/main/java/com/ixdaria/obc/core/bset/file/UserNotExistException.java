/*
 * FileBackupException with a default message key or a caller's key; it has no constructor taking a
 * cause.
 */
package com.ixdaria.obc.core.bset.file;

public class UserNotExistException extends FileBackupException
{
    public UserNotExistException() {
        super("UserNotExistExpt");
    }

    public UserNotExistException(String messageKey) {
        super(messageKey);
    }
}
