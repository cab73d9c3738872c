/*
 * Builds the warning-log target inside the platform's cloud log directory: "LogWarn.", then the
 * log extension, then the inherited file suffix.
 */
package com.ixdaria.backup;

public class LogWarnInfo
  extends LogWarnRequest
{
  public LogWarnInfo(String s, String s1, String s2, String s3, String s4, ObcConfig obcconfig)
  {
    super(s, s1, s2, s3, s4, obcconfig);
  }
  
  public final String getRequestUrl()
  {
    return new StringBuffer().append(config.getPlatform().getCloudLogDir()).append("LogWarn.").append(AppConstants.logExtension).toString() + getFileSuffix();
  }
}
