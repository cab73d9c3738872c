/*
 * File-list request whose path is the file-list prefix, then "GetFileList.", then the client
 * extension, then the base query string.
 */
package com.ixdaria.obc;

public class GetFileListTask2 extends FileListRequest
{
  public GetFileListTask2(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext context)
  {
    super(loginName, password, backupSetName, backupJobName, seq, context);
  }

  public final String getRequestPath()
  {
    return this.context.getPaths().getFileListPrefix() + "GetFileList." + ClientInfo.extension + buildQueryString();
  }
}
