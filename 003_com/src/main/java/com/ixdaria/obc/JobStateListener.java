/*
 * Log listener for an upload task. File start, file end, file error and directory end events each
 * make the owning task's block manager refresh, and other events use the inherited handlers.
 */
package com.ixdaria.obc;

class JobStateListener
  extends AbstractLogListener
{
  private final BackupSetUploadTask owner;
  
  JobStateListener(BackupSetUploadTask owner)
  {
    this.owner = owner;
  }
  
  public final void onFileError(PayloadEvent e)
  {
    BackupSetUploadTask.getBlockManager(owner).refresh();
  }
  
  public final void onFileEnd(PayloadEvent e)
  {
    BackupSetUploadTask.getBlockManager(owner).refresh();
  }
  
  public final void onFileStart(PayloadEvent e)
  {
    BackupSetUploadTask.getBlockManager(owner).refresh();
  }
  
  public final void onDirEnd(PayloadEvent e)
  {
    BackupSetUploadTask.getBlockManager(owner).refresh();
  }
}
