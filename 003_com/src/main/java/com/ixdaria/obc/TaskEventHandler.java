/*
 * Listener that stops a DeltaStreamCopier by marking it cancelled when a delta-info event arrives.
 */
package com.ixdaria.obc;

class TaskEventHandler extends EmptyEventListener
{
  TaskEventHandler(DeltaStreamCopier copier)
  {
    this.copier = copier;
  }

  public final void onDeltaInfo(PayloadEvent event)
  {
    // The event's payload is ignored; any such event cancels the copier.
    DeltaStreamCopier.setCancelled(copier, true);
  }

  private final DeltaStreamCopier copier;
}
