package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes each toggle of the schedule check box to the panel's own handler.
 */
class ScheduleToggleListener implements ItemListener
{
  private final SchedulePanel panel;

  ScheduleToggleListener( SchedulePanel panel )
  {
    this.panel = panel;
  }

  public void itemStateChanged( ItemEvent e )
  {
    SchedulePanel.dispatchScheduleToggled( panel, e );
  }
}
