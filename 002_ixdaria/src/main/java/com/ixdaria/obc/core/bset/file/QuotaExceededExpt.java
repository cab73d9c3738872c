/*
 * Backup failure for the user quota; NewFileTask reports it as a quota-exceeded event instead of
 * an error.
 */
package com.ixdaria.obc.core.bset.file;

public class QuotaExceededExpt extends FileBackupExpt
{
    public QuotaExceededExpt()
    {
        this("QuotaExceededExpt");
    }

    public QuotaExceededExpt(String message)
    {
        super(message);
    }
}
