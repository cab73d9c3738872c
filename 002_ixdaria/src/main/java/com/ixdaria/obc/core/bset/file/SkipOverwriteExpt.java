/*
 * Backup failure type; without arguments, the message text is simply the class name.
 */
package com.ixdaria.obc.core.bset.file;

public class SkipOverwriteExpt extends FileBackupExpt
{

    public SkipOverwriteExpt()
    {
        this("SkipOverwriteExpt");
    }

    public SkipOverwriteExpt(String message)
    {
        super(message);
    }
}
