/*
 * Checked exception whose no-argument form supplies the fixed message "unspecified error" instead
 * of null.
 */
package com.ixdaria.backup;

public class GeneralBackupException extends Exception
{
    public GeneralBackupException()
    {
        super("unspecified error");
    }

    public GeneralBackupException(String message)
    {
        super(message);
    }
}
