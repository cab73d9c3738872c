/*
 * Marks the owning ProgressTask's progress as changed whenever a file starts, ends, is skipped or
 * fails. The event content is ignored, so the flag only signals that something happened, and other
 * listener callbacks are not overridden here.
 */
package com.ixdaria.obc;

class ProgressFlagListener extends AbstractLogListener {
   private final ProgressTask owner;

   ProgressFlagListener(ProgressTask owner) {
      this.owner = owner;
   }

   public final void onFileStart(LogEvent event) {
      ProgressTask.setProgressChanged(this.owner, true);
   }

   public final void onFileEnd(LogEvent event) {
      ProgressTask.setProgressChanged(this.owner, true);
   }

   public final void onFileSkip(LogEvent event) {
      ProgressTask.setProgressChanged(this.owner, true);
   }

   public final void onFileError(LogEvent event) {
      ProgressTask.setProgressChanged(this.owner, true);
   }
}
