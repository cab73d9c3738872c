/*
 * Backup failure for an exceeded group quota; NewFileTask reports it as a quota-exceeded event,
 * not as an error.
 */
package com.ixdaria.obc.core.bset.file;

public class GroupQuotaExceededExpt extends FileBackupExpt
{
    public GroupQuotaExceededExpt()
    {
        this("GroupQuotaExceededExpt");
    }

    public GroupQuotaExceededExpt(String message)
    {
        super(message);
    }
}
