package com.ixdaria.obc;

public class StartBackupLog
  extends LogStartBackupRequest
{
  public StartBackupLog(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, BackupContext paramBackupContext)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramInt, paramBackupContext);
  }
  
  /**
   * Path is <log start backup dir>LogStartBackup.<extension><suffix>. The directory is appended
   * with no separator, so it must already end with one.
   */
  public final String getLogFileName()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    
    String str = localStringBuffer.append(this.context.getPaths().getLogStartBackupDir()).append("LogStartBackup.").append(LogConstants.EXTENSION).toString();
    
    return str + getFileSuffix();
  }
}
