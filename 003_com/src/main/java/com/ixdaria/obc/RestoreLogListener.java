/*
 * Turns restore log events from the owning RestoreJob into log writer calls. Where a restore
 * processor exists, it also updates that processor's stop message key, so warnings, errors and
 * stop requests change the reported outcome.
 */
package com.ixdaria.obc;

class RestoreLogListener extends RestoreEventAdapter2 {
   private final RestoreJob owner;

   RestoreLogListener(RestoreJob owner) {
      this.owner = owner;
   }

   public final void doLogInfo(LogEvent event) {
      RestoreJob.getLogWriter(this.owner).logInfo(event.toString());
   }

   public final void doLogWarn(LogEvent event) {
      RestoreJob.getLogWriter(this.owner).logWarn(event.toString());
      // Upgrades only a plain success key, so a warning never replaces an error or user-stop key
      // set earlier.
      if(RestoreJob.getRestoreProcessor(this.owner) != null && RestoreJob.getRestoreProcessor(this.owner).getStopMessageKey().equals("RESTORE_STOP_SUCCESS")) {
         RestoreJob.getRestoreProcessor(this.owner).setStopMessageKey("RESTORE_STOP_SUCCESS_WITH_WARNING");
      }

   }

   public final void doLogError(LogEvent event) {
      Object payload = event.getPayload();
      String message;
      if(payload instanceof Exception) {
         message = ((Exception)payload).getMessage();
      } else {
         message = event.toString();
      }

      RestoreJob.getLogWriter(this.owner).logError(message);
      if(RestoreJob.getRestoreProcessor(this.owner) != null) {
         RestoreJob.getRestoreProcessor(this.owner).setStopMessageKey("RESTORE_STOP_SUCCESS_WITH_ERROR");
      }

      // Reports the event text even when the log line above used the exception message.
      RestoreJob.getRestoreStatus(this.owner).reportError(event.toString(), "", -1);
   }

   public final void doSetCurrentFile(LogEvent event) {
      // Called on the class rather than through the owner, and the key field is then written
      // directly on the cast processor.
      RestoreJob.setStopRequested(true);
      if(RestoreJob.getRestoreProcessor(this.owner) != null) {
         ((DefaultRestoreProcessor)RestoreJob.getRestoreProcessor(this.owner)).stopMessageKey = "RESTORE_STOP_BY_USER";
      }

   }
}
