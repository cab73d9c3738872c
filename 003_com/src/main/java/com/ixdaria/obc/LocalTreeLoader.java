/*
 * Builds a BackupSetRunner's local file tree. It prints a start message, then has the runner's
 * current tree create a local tree from the setup context, backup-set info and shadow copy. It
 * stores the result back on the runner and prints a completion line.
 */
package com.ixdaria.obc;

class LocalTreeLoader
  implements Runnable
{
  private final BackupSetRunner owner;
  
  LocalTreeLoader(BackupSetRunner owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    System.out.println(BackupSetRunner.getErrorMessages(owner).getMessage("BS_START_READ_LOCAL_FILES"));
    try
    {
      BackupSetRunner.setFileTree(owner, BackupSetRunner.getFileTree(owner).createLocalTree(BackupSetRunner.getSetupContext(owner), BackupSetRunner.getBackupSetInfo(owner), BackupSetRunner.getShadowCopy(owner)));
      
      System.out.println(BackupSetRunner.getReportMessages(owner).getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", BackupSetRunner.getLogMessages(owner).getMessage("BS_START_READ_LOCAL_FILES"), BackupSetRunner.getStatusMessages(owner).getMessage("BS_COMPLETE")));
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("Create Local Tree Error :").append(e.getMessage()).toString());
    }
  }
}
