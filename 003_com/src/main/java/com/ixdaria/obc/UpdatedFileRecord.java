/*
 * Updated-file record whose file name is the context's updated-file directory, then UpdatedFile.,
 * the shared LogFileNames tag and the record's suffix.
 */
package com.ixdaria.obc;

public class UpdatedFileRecord extends UpdatedFileLog2
{
    public UpdatedFileRecord(String baseTime, String userName, String logFilePath, String clientPath, int currentYear, BackupContext context)
    {
        super(baseTime, userName, logFilePath, clientPath, currentYear, context);
    }

    public final String getFileName()
    {
      return BackupContext.getInstance().getUpdatedFileDir() + "UpdatedFile." + LogFileNames.tag + getFileSuffix();
    }
}
