/*
 * Unsupported-OS exception for Windows Server 2008 system backup, with a default message when none
 * is given.
 */
package com.ixdaria.backup;

public class Win2008OnlyException extends UnsupportedOsException
{
    public Win2008OnlyException()
    {
        this("Only Windows 2008 are supported for MS Windows Server 2008 System Backup");
    }

    public Win2008OnlyException(String errorMsg)
    {
        super(errorMsg);
    }
}
