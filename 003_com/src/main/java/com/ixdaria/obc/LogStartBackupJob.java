/*
 * A start-of-backup log request whose name is the default context's log path, the file name
 * LogStartBackup with the log extension, then the query string built by the parent request.
 */
package com.ixdaria.obc;

public class LogStartBackupJob extends LogStartBackupRequest {

	public LogStartBackupJob(String logType, String logMessage, String logStatus, String protectedItemLabel, int executionMode, BackupContext backupContext)
	{
		super(logType, logMessage, logStatus, protectedItemLabel, executionMode, backupContext);
	}
	
    public final String getLogStartBackupName()
    {
       // build base name from parts
        final StringBuffer baseNameBuffer = new StringBuffer();
        // The default context is used, not the one given to the constructor, and no separator is
        // inserted, so any separator must already end the path.
        baseNameBuffer.append(BackupContext.getDefault().getLogPath());
        baseNameBuffer.append("LogStartBackup.");
        baseNameBuffer.append(LogConstants.EXTENSION);
        final String baseName = baseNameBuffer.toString();
        
        // append query string
        final StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(baseName);
        nameBuffer.append(buildQueryString());
        return nameBuffer.toString();
    }
	


}
