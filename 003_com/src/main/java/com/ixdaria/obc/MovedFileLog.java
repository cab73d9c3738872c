/*
 * Log request whose file name is built under the moved-file directory.
 */
package com.ixdaria.obc;

public class MovedFileLog
  extends MovedFileRecord2
{
  public MovedFileLog(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }
  
  public final String buildFileName()
  {
    StringBuffer buffer = new StringBuffer();
    
    // The result is directory + "MovedFile." + EXTENSION + getFileSuffix(), with no separator
    // inserted.
    return buffer.append(this.context.getPaths().getMovedFileDir()).append("MovedFile.").append(LogConstants.EXTENSION).toString() + getFileSuffix();
  }
}
