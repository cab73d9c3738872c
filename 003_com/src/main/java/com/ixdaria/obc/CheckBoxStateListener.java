/*
 * Item listener that enables the DeltaSettingsPanel's controls when the checkbox is selected and
 * disables them otherwise.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxStateListener
  implements ItemListener
{
  private final DeltaSettingsPanel owner;
  
  CheckBoxStateListener(DeltaSettingsPanel paramDeltaSettingsPanel)
  {
    this.owner = paramDeltaSettingsPanel;
  }
  
  public final void itemStateChanged(ItemEvent paramItemEvent)
  {
    // 1 is ItemEvent.SELECTED; any other state change, such as DESELECTED, disables the panel.
    if (paramItemEvent.getStateChange() == 1) {
      DeltaSettingsPanel.setPanelEnabled(this.owner, true);
    } else {
      DeltaSettingsPanel.setPanelEnabled(this.owner, false);
    }
  }
}
