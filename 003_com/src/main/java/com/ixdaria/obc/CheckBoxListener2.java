/*
 * Forwards checkbox state changes to the schedule panel: a SELECTED event passes true to
 * setSelectionState, and any other state change passes false.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener2 implements ItemListener
{
  private final OfflineBackupSchedulePanel panel;
  
  CheckBoxListener2(OfflineBackupSchedulePanel panel)
  {
    this.panel = panel;
  }
  
  public final void itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() == ItemEvent.SELECTED) {
      OfflineBackupSchedulePanel.setSelectionState(panel, true);
    } else {
      OfflineBackupSchedulePanel.setSelectionState(panel, false);
    }
  }
}
