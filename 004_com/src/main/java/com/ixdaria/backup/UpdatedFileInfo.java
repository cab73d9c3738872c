/*
 * Builds the updated-file log name inside the platform's local log directory: "UpdatedFile.", then
 * the log extension, then the inherited file suffix.
 */
package com.ixdaria.backup;

public class UpdatedFileInfo
  extends UpdatedFileLog
{
  public UpdatedFileInfo(String s, String s1, String s2, String s3, int i1, ObcConfig obcconfig)
  {
    super(s, s1, s2, s3, i1, obcconfig);
  }
  
  public final String getLogFileName()
  {
    return new StringBuffer().append(config.getPlatform().getLocalLogDir()).append("UpdatedFile.").append(AppConstants.logExtension).toString() + getFileSuffix();
  }
}
