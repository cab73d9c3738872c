package com.ixdaria.backup;

/**
 * A file operation whose URL is the platform's moved-file base URL, then "MovedFile.", the page
 * extension and the inherited query string.
 */
public class MovedFileLog3
  extends FileOperation
{
  public MovedFileLog3(String accountName, String accountKey, String sessionId, String backupSetName, int mode, ObcConfig config)
  {
    super(accountName, accountKey, sessionId, backupSetName, mode, config);
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    String baseUrl = urlBuffer.append(ObcConfig.getPlatform().getMovedFileBaseUrl()).append("MovedFile.").append(AppConstants.PAGE_EXTENSION).toString();
    
    return baseUrl + getQueryString();
  }
}
