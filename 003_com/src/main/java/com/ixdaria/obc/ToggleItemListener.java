package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ToggleItemListener implements ItemListener
{
  private final CopyToLocalPanel panel;

  ToggleItemListener(
      CopyToLocalPanel copytolocalpanel)
  {
    panel = copytolocalpanel;
  }

  public final void itemStateChanged(
      ItemEvent itemevent)
  {
    // Ignores changes while the remove-deleted box is disabled. Otherwise it passes the new
    // checked state on (ItemEvent.SELECTED is 1).
    if (!panel.removeDeletedCheckBox.isEnabled()) return;
    if(itemevent.getStateChange() == 1)
    {
      CopyToLocalPanel.setRetentionEnabledFromInner(panel, true);
    } else
    {
      CopyToLocalPanel.setRetentionEnabledFromInner(panel, false);
    }
  }
}
