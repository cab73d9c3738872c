package com.ixdaria.backup;

/**
 * A log command whose URL is the platform's error-log base URL, then "LogError.", the page
 * extension and the inherited query string.
 */
public class ErrorLog
  extends AbstractLogCommand
{
  public ErrorLog(String accountName, String accountKey, String sessionId, String backupSetName, String message, ObcConfig config)
  {
    super(accountName, accountKey, sessionId, backupSetName, message, config);
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    String baseUrl = urlBuffer.append(ObcConfig.getPlatform().getErrorLogBaseUrl()).append("LogError.").append(AppConstants.PAGE_EXTENSION).toString();
    return baseUrl + getQueryString();
  }
}
