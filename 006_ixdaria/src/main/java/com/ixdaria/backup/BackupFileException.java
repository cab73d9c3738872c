package com.ixdaria.backup;

/**
 * This class represents the exceptions for processing the backup files
 */
public class BackupFileException extends BackupSetIndexException
{
    /**
     * The cause form keeps the original exception for callers.
     */
    public BackupFileException(String xMessage)
    {
        super(xMessage);
    }    

    public BackupFileException(String xMessage, Throwable mCase)
    {

        super(xMessage, mCase);
    }
}
