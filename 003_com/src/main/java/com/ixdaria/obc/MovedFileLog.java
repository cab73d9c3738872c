package com.ixdaria.obc;

public class MovedFileLog
  extends MovedFileRecord2
{
  public MovedFileLog(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, BackupContext paramBackupContext)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramInt, paramBackupContext);
  }
  
  /**
   * Path is <moved file dir>MovedFile.<extension><suffix>. The directory is appended with no
   * separator, so it must already end with one.
   */
  public final String buildFileName()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    
    String str = localStringBuffer.append(this.context.getPaths().getMovedFileDir()).append("MovedFile.").append(LogConstants.EXTENSION).toString();
    
    return str + getFileSuffix();
  }
}
