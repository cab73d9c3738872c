/*
 * Passes each event's payload to the owner's refreshButtons, or null when the event itself is
 * null.
 */
package com.ixdaria.obc;

class SelectionChangeListener3 implements LogEventListener2 {
   private final MacFileSourcePanel owner;

   SelectionChangeListener3(MacFileSourcePanel owner) {
      this.owner = owner;
   }

   public final void onLogEvent(PayloadEvent2 event) {
      this.owner.refreshButtons(event != null ? event.getPayload() : null);
   }
}
