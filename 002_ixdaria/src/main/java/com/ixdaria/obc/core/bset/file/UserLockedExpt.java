/*
 * Backup failure type whose default message is its own class name.
 */
package com.ixdaria.obc.core.bset.file;

public class UserLockedExpt extends FileBackupExpt
{
    public UserLockedExpt()
    {
        this("UserLockedExpt");
    }

    public UserLockedExpt(String message)
    {
        super(message);
    }
}
