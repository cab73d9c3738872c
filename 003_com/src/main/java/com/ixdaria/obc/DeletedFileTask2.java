/*
 * Deleted-file request whose path is the deleted-file prefix, then "DeletedFile.", then the client
 * extension, then the base query string.
 */
package com.ixdaria.obc;

public class DeletedFileTask2 extends DeletedFileTask
{
  public DeletedFileTask2(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }

  public final String getRequestPath()
  {
    return this.context.getPaths().getDeletedFilePrefix() + "DeletedFile." + ClientInfo.extension + buildQueryString();
  }
}
