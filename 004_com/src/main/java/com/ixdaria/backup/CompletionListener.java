/*
 * Log listener that marks the backup busy when a file starts, ends, is skipped or fails; each of
 * the four handlers sets busy to true.
 */
package com.ixdaria.backup;

class CompletionListener
  extends LogEventAdapter
{
  CompletionListener(SqlServerBackup ssb)
  {
    ssb_ = ssb;
  }

  public final void onFileStart(ValueEvent event)
  {
    SqlServerBackup.setBusy(ssb_, true);
  }

  public final void onFileEnd(ValueEvent event)
  {
    SqlServerBackup.setBusy(ssb_, true);
  }

  public final void onFileSkipped(ValueEvent event)
  {
    SqlServerBackup.setBusy(ssb_, true);
  }

  public final void onFileError(ValueEvent event)
  {
    SqlServerBackup.setBusy(ssb_, true);
  }

  private final SqlServerBackup ssb_;
}
