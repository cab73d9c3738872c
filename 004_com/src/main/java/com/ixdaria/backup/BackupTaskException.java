/*
 * Checked exception with an optional detail message; without one, the message is null.
 */
package com.ixdaria.backup;

public class BackupTaskException extends Exception
{
    public BackupTaskException()
    {
        super();
    }

    public BackupTaskException(String message)
    {
        super(message);
    }
}
