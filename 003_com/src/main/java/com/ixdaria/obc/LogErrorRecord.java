/*
 * Error-log record whose file name is the context's error-log directory, then LogError., the
 * shared LogFileNames tag and the record's suffix.
 */
package com.ixdaria.obc;

public class LogErrorRecord extends LogErrorItem
{
    public LogErrorRecord(String baseTime, String userName, String logErrorPath, String clientPath, String isFullBackup, BackupContext context)
    {
        super(baseTime, userName, logErrorPath, clientPath, isFullBackup, context);
    }

    public final String getFileName()
    {
        return BackupContext.getInstance().getErrorLogDir() + "LogError." + LogFileNames.tag + getFileSuffix();
    }
}
