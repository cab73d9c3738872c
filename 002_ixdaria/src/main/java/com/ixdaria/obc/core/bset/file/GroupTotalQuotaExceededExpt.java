/*
 * Backup failure for the group total quota; NewFileTask turns it into a quota-exceeded event
 * rather than an error line.
 */
package com.ixdaria.obc.core.bset.file;

public class GroupTotalQuotaExceededExpt extends FileBackupExpt
{
    public GroupTotalQuotaExceededExpt()
    {
        this("GroupTotalQuotaExceededExpt");
    }

    public GroupTotalQuotaExceededExpt(String message)
    {
        super(message);
    }
}
