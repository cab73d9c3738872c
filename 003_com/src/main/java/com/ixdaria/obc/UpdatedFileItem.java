/*
 * Updated-file request whose path is the context's updated-file directory followed by UpdatedFile,
 * a dot, the log base name and the inherited query string.
 */
package com.ixdaria.obc;

public class UpdatedFileItem extends UpdatedFileLog2 {
  public UpdatedFileItem(String serverAddress, String userName, String backupSetPath, String backupDate, int option, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, option, context);
  }
  
  public final String getRequestPath() {
    return (new StringBuffer()).append(this.context.getPaths().getUpdatedFileDir()).append("UpdatedFile").append('.').append(LogConstants.logBaseName).append(buildQueryString()).toString();
  }
}
