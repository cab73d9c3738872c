/*
 * New-file request that overrides its base path to use the context's new-file directory instead of
 * the default one, keeping the NewFile name, the log base name and the query string.
 */
package com.ixdaria.obc;

public class NewFileItem extends NewFileItemBase {
  public NewFileItem(String serverAddress, String userName, String backupSetPath, String backupDate, int option, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, option, context);
  }
  
  public final String getRequestPath() {
    return (new StringBuffer()).append(this.context.getPaths().getNewFileDir()).append("NewFile").append('.').append(LogConstants.logBaseName).append(buildQueryString()).toString();
  }
}
