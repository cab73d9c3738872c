/*
 * Backup failure type whose no-argument constructor uses the class name as its message.
 */
package com.ixdaria.obc.core.bset.file;

public class ServerStoppedExpt extends FileBackupExpt
{
    public ServerStoppedExpt()
    {
        this("ServerStoppedExpt");
    }

    public ServerStoppedExpt(String message)
    {
        super(message);
    }
}
