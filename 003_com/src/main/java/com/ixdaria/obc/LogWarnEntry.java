package com.ixdaria.obc;

public class LogWarnEntry
  extends LogWarnCommand
{
  public LogWarnEntry(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, BackupContext paramBackupContext)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramString5, paramBackupContext);
  }
  
  /**
   * Path is <working dir>LogWarn.<extension><suffix>. The directory is appended with no separator,
   * so it must already end with one.
   */
  public final String getLogFileName()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    
    String str = localStringBuffer.append(this.context.getPaths().getWorkingDir()).append("LogWarn.").append(LogConstants.EXTENSION).toString();
    
    return str + getFileSuffix();
  }
}
