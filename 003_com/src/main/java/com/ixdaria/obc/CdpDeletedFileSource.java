/*
 * A deleted-file task whose log name is the CDP root directory, then "CdpDeletedFile.", the log
 * tag and the inherited query string. The root comes from the shared BackupContext instance, not
 * from the constructor's backupContext.
 */
package com.ixdaria.obc;

public class CdpDeletedFileSource extends DeletedFileTask
{
  public CdpDeletedFileSource(String sBSetID, String homeDir, String accountPath, String sKindUUIDName, int seq, BackupContext backupContext)
  {
    super(sBSetID, homeDir, accountPath, sKindUUIDName, seq, backupContext);
  }

  public final String getLogName()
  {
    return new StringBuffer().append(BackupContext.getInstance().getCdpRootDir())
                             .append("CdpDeletedFile.")
                             .append(LogConstants.LOG_TAG)
                             .append(buildQueryString())
                             .toString();
  }
}
