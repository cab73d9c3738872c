/*
 * Watches a toggle on the schedule panel. While the panel is active, selecting the item refreshes
 * the repeat controls' visibility; deselecting it does nothing.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PauseToggleListener
  implements ItemListener
{
  private final ScheduleSettingsPanel owner_;
  
  PauseToggleListener(ScheduleSettingsPanel schedulesettingspanel)
  {
    owner_ = schedulesettingspanel;
  }
  
  public final void itemStateChanged(ItemEvent itemevent)
  {
    if (!owner_.active)
    {
      return;
    }
    // 1 is ItemEvent.SELECTED, so this is true only for a selection event.
    boolean selected = itemevent.getStateChange() == 1;
    if (selected)
    {
      owner_.updateRepeatVisibility();
      return;
    }
  }
}
