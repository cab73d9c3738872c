/*
 * Log listener whose four file callbacks, for start, end, skip and error, each set DominoBackup's
 * static cancelled flag to true, so the first file event of any kind triggers cancellation.
 */
package com.ixdaria.obc;

class VersionChangeListener extends AbstractLogListener {
  VersionChangeListener(DominoBackup backup) {
    this.lock = backup;
  }
  
  public final void onFileError(LogEvent event) {
    DominoBackup.setCancelled(true);
  }
  
  public final void onFileStart(LogEvent event) {
    DominoBackup.setCancelled(true);
  }
  
  public final void onFileEnd(LogEvent event) {
    DominoBackup.setCancelled(true);
  }
  
  public final void onFileSkip(LogEvent event) {
    DominoBackup.setCancelled(true);
  }
  
  private final DominoBackup lock;
}
