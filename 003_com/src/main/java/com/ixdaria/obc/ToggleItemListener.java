package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ToggleItemListener implements ItemListener
{
  private final CopyToLocalPanel panel;

  ToggleItemListener(
      CopyToLocalPanel owner)
  {
    panel = owner;
  }

  public final void itemStateChanged(
      ItemEvent e)
  {
    // Ignores changes while the remove-deleted box is disabled. Otherwise it passes the new
    // checked state on.
    if (!panel.removeDeletedCheckBox.isEnabled()) return;
    if(e.getStateChange() == ItemEvent.SELECTED)
    {
      CopyToLocalPanel.setRetentionEnabledFromInner(panel, true);
    } else
    {
      CopyToLocalPanel.setRetentionEnabledFromInner(panel, false);
    }
  }
}
