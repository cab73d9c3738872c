/*
 * Builds the end-of-backup file name inside the platform's cloud log directory: "EndBackup.", then
 * the log extension, then the inherited file suffix.
 */
package com.ixdaria.backup;

public class CloudEndBackupInfo
  extends EndBackupCommand
{
  public CloudEndBackupInfo(String s, String s1, String s2, String s3, int i1, String s4, ObcConfig obcconfig)
  {
    super(s, s1, s2, s3, i1, s4, obcconfig);
  }
  
  public final String getCommandName()
  {
    return new StringBuffer().append(config.getPlatform().getCloudLogDir()).append("EndBackup.").append(AppConstants.logExtension).toString() + getFileSuffix();
  }
}
