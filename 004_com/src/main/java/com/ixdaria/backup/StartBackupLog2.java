/*
 * Builds the start-backup log request: arguments pass to AbstractServerCommand, and the URL joins
 * the platform's prefix, "LogStartBackup.", the shared suffix and the query string.
 */
package com.ixdaria.backup;

public class StartBackupLog2 extends AbstractServerCommand {
  public StartBackupLog2(String serverAddr, String loginName, String loginPwd, String bsetID, int lvIndex, ObcConfig config) {
    super(serverAddr, loginName, loginPwd, bsetID, lvIndex, config);
  }

  public String getRequestUrl() {
    return config.getPlatform().getStartBackupLogPrefix() + "LogStartBackup." + AppConstants.suffix + buildQueryString();
  }
}
