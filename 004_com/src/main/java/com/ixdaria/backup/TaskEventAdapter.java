/*
 * Forwards start, stop and finish events unchanged to the taskHandler of its EncryptionOptions
 * owner, reading that field again on each call.
 */
package com.ixdaria.backup;

public class TaskEventAdapter extends AbstractTaskListener {
   private final EncryptionOptions owner;

   public TaskEventAdapter(EncryptionOptions owner) {
      this.owner = owner;
   }

   public final void onStart(ValueEvent event) {
      this.owner.taskHandler.handleStart(event);
   }

   public final void onStop(ValueEvent event) {
      this.owner.taskHandler.handleStop(event);
   }

   public final void onFinish(ValueEvent event) {
      this.owner.taskHandler.handleFinish(event);
   }
}
