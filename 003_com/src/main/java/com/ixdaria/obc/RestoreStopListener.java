/*
 * When doSetCurrentFile fires, cancels the owner's backoff first and then marks the owner as
 * interrupted.
 */
package com.ixdaria.obc;

class RestoreStopListener extends RestoreEventAdapter2 {
   private final BlockRequestSender owner;

   RestoreStopListener(BlockRequestSender owner) {
      this.owner = owner;
   }

   public final void doSetCurrentFile(LogEvent event) {
      BlockRequestSender.getBackoff(this.owner).cancel();
      BlockRequestSender.setInterrupted(this.owner, true);
   }
}
