/*
 * Backup failure type; the no-argument form supplies the class name as its message.
 */
package com.ixdaria.obc.core.bset.file;

public class UserNotExistExpt extends FileBackupExpt
{
    public UserNotExistExpt()
    {
        this("UserNotExistExpt");
    }

    public UserNotExistExpt(String message)
    {
        super(message);
    }
}
