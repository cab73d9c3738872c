/*
 * Builds the end-backup request: all arguments go unchanged to EndBackupCommand, and the URL joins
 * the platform's end-backup prefix, "EndBackup.", the shared suffix and the inherited query
 * string.
 */
package com.ixdaria.backup;

public class EndBackupLog extends EndBackupCommand {
  public EndBackupLog(String serverAddr, String loginName, String loginPwd, String bsetID, int lvIndex, String msg, ObcConfig config)
  {
    super(serverAddr, loginName, loginPwd, bsetID, lvIndex, msg, config);
  }

  public final String getRequestUrl()
  {
    return config.getPlatform().getEndBackupPrefix() + "EndBackup." + AppConstants.suffix + buildQueryString();
  }
}
