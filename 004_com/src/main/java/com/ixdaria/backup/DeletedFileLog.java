/*
 * A backup request whose URL is the platform's deleted-file base URL, then "DeletedFile.", the
 * page extension and the inherited query string.
 */
package com.ixdaria.backup;

public class DeletedFileLog
  extends BackupRequest
{
  public DeletedFileLog(String accountName, String accountKey, String sessionId, String backupSetName, int mode, ObcConfig config)
  {
    super(accountName, accountKey, sessionId, backupSetName, mode, config);
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    String baseUrl = urlBuffer.append(ObcConfig.getPlatform().getDeletedFileBaseUrl()).append("DeletedFile.").append(AppConstants.PAGE_EXTENSION).toString();
    
    return baseUrl + getQueryString();
  }
}
