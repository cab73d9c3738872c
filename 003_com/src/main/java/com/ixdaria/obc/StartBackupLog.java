/*
 * Log request whose file name is built under the start-backup log directory.
 */
package com.ixdaria.obc;

public class StartBackupLog
  extends LogStartBackupRequest
{
  public StartBackupLog(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }
  
  public final String getLogFileName()
  {
    StringBuffer buffer = new StringBuffer();
    
    // The result is directory + "LogStartBackup." + EXTENSION + getFileSuffix(), with no separator
    // inserted.
    return buffer.append(this.context.getPaths().getLogStartBackupDir()).append("LogStartBackup.").append(LogConstants.EXTENSION).toString() + getFileSuffix();
  }
}
