/*
 * Mouse listener that forwards each mouse press to BasePanel.handleMousePressed together with its
 * panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressHandler extends MouseAdapter
{
  private final BasePanel panel;

  MousePressHandler(BasePanel panel)
  {
    this.panel = panel;
  }

  public final void mousePressed(MouseEvent e)
  {
    BasePanel.handleMousePressed(this.panel, e);
  }
}
