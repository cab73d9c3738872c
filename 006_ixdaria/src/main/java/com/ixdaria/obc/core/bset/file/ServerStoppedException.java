/*
 * FileBackupException carrying a default message key unless the caller passes another; it has no
 * constructor taking a cause.
 */
package com.ixdaria.obc.core.bset.file;

public class ServerStoppedException extends FileBackupException
{

    public ServerStoppedException() {
        super("ServerStoppedExpt");
    }

    public ServerStoppedException(String messageKey) {
        super(messageKey);
    }

}
