/*
 * Log-info record whose file name is the context's log directory, then LogInfo., the shared
 * LogFileNames tag and the record's suffix.
 */
package com.ixdaria.obc;

public class LogInfoRecord extends ServerLogInfoFile
{
    public LogInfoRecord(String baseTime, String userName, String logFilePath, String clientPath, String isFullBackup, BackupContext context)
    {
        super(baseTime, userName, logFilePath, clientPath , isFullBackup, context);
    }
    
    public final String getFileName()
    {
        return BackupContext.getInstance().getLogDir() + "LogInfo." + LogFileNames.tag + getFileSuffix();
    }
}
