/*
 * Moved-file record whose file name uses the general log directory, not the moved-file directory
 * MovedFileRecord2 uses, with the MovedFile. prefix, shared tag and suffix.
 */
package com.ixdaria.obc;

public class MovedFileCopyRecord extends MovedFileRecord2
{
    public MovedFileCopyRecord(String baseTime, String userName, String logFilePath, String clientPath,
        int currentYear, BackupContext context)
    {
        super(baseTime, userName, logFilePath, clientPath, currentYear, context);
    }

    public final String getFileName()
    {
        return BackupContext.getInstance().getLogDir() + "MovedFile." + LogFileNames.tag + getFileSuffix();
    }    
}
