/*
 * A deleted-file task whose log name is the backup root directory, then "DeletedFile.", the log
 * tag and the inherited query string. The root comes from the shared BackupContext instance rather
 * than from the backupContext passed in.
 */
package com.ixdaria.obc;

public class DeletedFileSource extends DeletedFileTask
{
  public DeletedFileSource(String sBSetID, String homeDir, String accountPath, String sKindUUIDName, int jobid, BackupContext backupContext)
  {
    super(sBSetID, homeDir, accountPath, sKindUUIDName, jobid, backupContext);
  }

  public final String getLogName()
  {
    return new StringBuffer().append(BackupContext.getInstance().getRootDir())
                             .append("DeletedFile.")
                             .append(LogConstants.LOG_TAG)
                             .append(buildQueryString())
                             .toString();
  }
}
