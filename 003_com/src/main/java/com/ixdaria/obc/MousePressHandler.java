package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressHandler extends MouseAdapter
{
  private final BasePanel panel;

  MousePressHandler(BasePanel paramBasePanel)
  {
    this.panel = paramBasePanel;
  }

  /**
   * Forwards every press to BasePanel's static handler together with the owning panel.
   */
  public final void mousePressed(MouseEvent paramMouseEvent)
  {
    BasePanel.handleMousePressed(this.panel, paramMouseEvent);
  }
}
