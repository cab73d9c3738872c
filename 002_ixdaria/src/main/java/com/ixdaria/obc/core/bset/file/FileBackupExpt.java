/*
 * Groups backup-side failures under FileTaskException, keeping a message and an optional
 * underlying cause.
 */
package com.ixdaria.obc.core.bset.file;

public class FileBackupExpt extends FileTaskException
{
    public FileBackupExpt(String message)
    {
        super(message);
    }

    public FileBackupExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
