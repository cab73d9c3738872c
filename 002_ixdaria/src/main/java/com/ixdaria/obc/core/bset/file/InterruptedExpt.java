/*
 * Backup failure for an interrupted operation; MoveFileTask and NewFileTask catch it and end their
 * run without logging or counting anything.
 */
package com.ixdaria.obc.core.bset.file;

public class InterruptedExpt extends FileBackupExpt
{
    public InterruptedExpt()
    {
        this("InterruptedExpt");
    }

    public InterruptedExpt(String message)
    {
        super(message);
    }

    public InterruptedExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
