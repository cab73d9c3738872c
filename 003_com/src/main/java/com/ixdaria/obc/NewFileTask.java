/*
 * New-file request whose path is the new-file prefix, then "NewFile.", then the client extension,
 * then the base query string.
 */
package com.ixdaria.obc;

public class NewFileTask extends NewFileItemBase
{
  public NewFileTask(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }

  public final String getRequestPath()
  {
    return this.context.getPaths().getNewFilePrefix() + "NewFile." + ClientInfo.extension + buildQueryString();
  }
}
