/*
 * IOException for backup failures; the two-argument form records a cause, the no-argument form a
 * fixed message.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class BackupException extends IOException
{
    public BackupException() {
        this("UnkownFileTableExpt");
    }
    public BackupException(String msg) {
        super(msg);
    }
    public BackupException(String msg, Throwable ex) {
        super(msg);
        initCause(ex);
    }
}
