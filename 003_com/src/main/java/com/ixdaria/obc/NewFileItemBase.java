/*
 * Request for the NewFile entry under the context's default directory. Both constructors pass
 * their arguments straight to BackupBlock, and the second adds one extra name and value pair.
 */
package com.ixdaria.obc;

public class NewFileItemBase extends BackupBlock {
  public NewFileItemBase(String serverAddress, String userName, String backupSetPath, String backupDate, int option, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, option, context);
  }
  
  public NewFileItemBase(String serverAddress, String userName, String backupSetPath, String backupDate, int option, String extraName, String extraValue, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, option, extraName, extraValue, context);
  }
  
  /**
   * Subclasses such as NewFileItem override only this path.
   */
  public String getRequestPath() {
    return (new StringBuffer()).append(this.context.getPaths().getDefaultDir()).append("NewFile").append('.').append(LogConstants.logBaseName).append(buildQueryString()).toString();
  }
}
