package com.ixdaria.obc;

class PackOnEventAction extends PayloadEventAdapter
{
  private final RetentionPolicyDialog dialog;

  PackOnEventAction(RetentionPolicyDialog paramRetentionPolicyDialog)
  {
    this.dialog = paramRetentionPolicyDialog;
  }

  /**
   * Any payload event resizes the dialog to fit its current content.
   */
  public final void onEvent(PayloadEvent2 paramEvent)
  {
    this.dialog.pack();
  }
}
