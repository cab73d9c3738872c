/*
 * Event adapter that repacks the retention policy dialog on every payload event.
 */
package com.ixdaria.obc;

class PackOnEventAction extends PayloadEventAdapter
{
  private final RetentionPolicyDialog dialog;

  PackOnEventAction(RetentionPolicyDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void onEvent(PayloadEvent2 event)
  {
    this.dialog.pack();
  }
}
