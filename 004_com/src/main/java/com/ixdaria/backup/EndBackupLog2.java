/*
 * An end-backup command whose URL is the platform's log base URL, then "EndBackup.", the page
 * extension and the inherited query string.
 */
package com.ixdaria.backup;

public class EndBackupLog2
  extends EndBackupCommand
{
  public EndBackupLog2(String accountName, String accountKey, String sessionId, String backupSetName, int mode, String detail, ObcConfig config)
  {
    super(accountName, accountKey, sessionId, backupSetName, mode, detail, config);
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    String baseUrl = urlBuffer.append(ObcConfig.getPlatform().getLogBaseUrl()).append("EndBackup.").append(AppConstants.PAGE_EXTENSION).toString();
    return baseUrl + getQueryString();
  }
}
