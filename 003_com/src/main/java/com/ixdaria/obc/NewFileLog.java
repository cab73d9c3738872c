/*
 * Log request whose file name is built under the new-file directory.
 */
package com.ixdaria.obc;

public class NewFileLog
  extends NewFileItemBase
{
  public NewFileLog(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }
  
  public final String getNewFileBaseName()
  {
    StringBuffer buffer = new StringBuffer();
    
    // The result is directory + "NewFile." + EXTENSION + getFileSuffix(), with no separator
    // inserted.
    return buffer.append(this.context.getPaths().getNewFileDir()).append("NewFile.").append(LogConstants.EXTENSION).toString() + getFileSuffix();
  }
}
