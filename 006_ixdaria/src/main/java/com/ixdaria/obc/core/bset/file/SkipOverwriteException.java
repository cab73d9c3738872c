/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class SkipOverwriteException extends FileBackupException
{

    public SkipOverwriteException() {
        super("SkipOverwriteExpt");
    }

    public SkipOverwriteException(String messageKey) {
        super(messageKey);
    }

}
