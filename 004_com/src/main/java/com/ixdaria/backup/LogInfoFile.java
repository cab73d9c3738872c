package com.ixdaria.backup;

/**
 * A log entry whose URL is the platform's log base URL, then "LogInfo.", the page extension and
 * the inherited query string.
 */
public class LogInfoFile
  extends BaseInfoLogEntry
{
  public LogInfoFile(String accountName, String accountKey, String sessionId, String backupSetName, String message, ObcConfig config)
  {
    super(accountName, accountKey, sessionId, backupSetName, message, config);
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    String baseUrl = urlBuffer.append(ObcConfig.getPlatform().getLogBaseUrl()).append("LogInfo.").append(AppConstants.PAGE_EXTENSION).toString();
    return baseUrl + getQueryString();
  }
}
