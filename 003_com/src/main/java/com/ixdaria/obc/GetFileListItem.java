/*
 * File-list request whose path is the context's file-list directory followed by GetFileList, a
 * dot, the log base name and the inherited query string.
 */
package com.ixdaria.obc;

public class GetFileListItem extends FileListRequest {
  public GetFileListItem(String serverAddress, String userName, String backupSetPath, String backupDate, int option, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, option, context);
  }
  
  public final String getRequestPath() {
    return (new StringBuffer()).append(this.context.getPaths().getFileListDir()).append("GetFileList").append('.').append(LogConstants.logBaseName).append(buildQueryString()).toString();
  }
}
