/*
 * Log request for warnings whose file name is built under the working directory.
 */
package com.ixdaria.obc;

public class LogWarnEntry
  extends LogWarnCommand
{
  public LogWarnEntry(String loginName, String password, String backupSetName, String backupJobName, String others, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, others, context);
  }
  
  public final String getLogFileName()
  {
    StringBuffer buffer = new StringBuffer();
    
    // No separator is added between the directory and "LogWarn.", so the name is directory +
    // "LogWarn." + EXTENSION + getFileSuffix().
    return buffer.append(this.context.getPaths().getWorkingDir()).append("LogWarn.").append(LogConstants.EXTENSION).toString() + getFileSuffix();
  }
}
