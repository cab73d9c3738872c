/*
 * Backup failure type whose no-argument constructor passes the class name as the message.
 */
package com.ixdaria.obc.core.bset.file;

public class UserSuspendedExpt extends FileBackupExpt
{
    public UserSuspendedExpt()
    {
        this("UserSuspendedExpt");
    }

    public UserSuspendedExpt(String message)
    {
        super(message);
    }
}
