/*
 * Backup failure for an interrupted job; the no-argument form uses the class name as its message.
 */
package com.ixdaria.obc.core.bset.file;

public class JobInterruptedExpt extends FileBackupExpt
{
    public JobInterruptedExpt()
    {
        this("JobInterruptedExpt");
    }

    public JobInterruptedExpt(String message)
    {
        super(message);
    }
}
