/*
 * Message-only subtype of BackupSetException2, so callers may catch either type.
 */
package com.ixdaria.backup;

public class BackupSetLoadException extends BackupSetException2
{

    public BackupSetLoadException(String msg)
    {
        super(msg);
    }
}
