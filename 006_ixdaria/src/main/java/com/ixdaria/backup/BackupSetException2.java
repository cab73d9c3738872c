/*
 * Base checked exception for backup set errors, carrying only a message.
 */
package com.ixdaria.backup;

public class BackupSetException2 extends Exception
{

    public BackupSetException2(String msg)
    {
        super(msg);
    }

}
