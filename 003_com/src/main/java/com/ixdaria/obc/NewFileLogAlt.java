/*
 * Same naming as NewFileLog, but under the working directory instead of the new-file directory.
 */
package com.ixdaria.obc;

public class NewFileLogAlt
  extends NewFileItemBase
{
  public NewFileLogAlt(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }
  
  public final String getNewFileBaseName()
  {
    StringBuffer buffer = new StringBuffer();
    
    // The result is working directory + "NewFile." + EXTENSION + getFileSuffix().
    return buffer.append(this.context.getPaths().getWorkingDir()).append("NewFile.").append(LogConstants.EXTENSION).toString() + getFileSuffix();
  }
}
