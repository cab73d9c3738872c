package com.ixdaria.obc;

public class NewFileLogAlt
  extends NewFileItemBase
{
  public NewFileLogAlt(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, BackupContext paramBackupContext)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramInt, paramBackupContext);
  }
  
  /**
   * Same file name as NewFileLog, but it goes in the working directory, which must already end
   * with a separator.
   */
  public final String getNewFileBaseName()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    
    String str = localStringBuffer.append(this.context.getPaths().getWorkingDir()).append("NewFile.").append(LogConstants.EXTENSION).toString();
    
    return str + getFileSuffix();
  }
}
