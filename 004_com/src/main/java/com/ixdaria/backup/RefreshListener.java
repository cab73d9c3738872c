/*
 * Refreshes the owning BackupCopyTask's archive writer on each file start, file end, file error
 * and summary event. The event's values are never read, and each callback fetches the writer
 * through the static accessor on BackupCopyTask.
 */
package com.ixdaria.backup;

class RefreshListener
  extends LogEventAdapter
{
  private final BackupCopyTask owner_;
  
  RefreshListener(BackupCopyTask backupcopytask)
  {
    owner_ = backupcopytask;
  }
  
  public final void onFileError(ValueEvent valueevent)
  {
    BackupCopyTask.getArchiveWriter(owner_).refresh();
  }
  
  public final void onFileEnd(ValueEvent valueevent)
  {
    BackupCopyTask.getArchiveWriter(owner_).refresh();
  }
  
  public final void onFileStart(ValueEvent valueevent)
  {
    BackupCopyTask.getArchiveWriter(owner_).refresh();
  }
  
  public final void onSummary(ValueEvent valueevent)
  {
    BackupCopyTask.getArchiveWriter(owner_).refresh();
  }
}
