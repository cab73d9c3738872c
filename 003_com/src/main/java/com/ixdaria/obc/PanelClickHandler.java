/*
 * Form panel whose onClick hands each mouse click to the wrapped panel's handleClick.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

class PanelClickHandler extends AbstractFormPanel
{
  private final ClickablePanel panel;

  PanelClickHandler(ClickablePanel panel)
  {
    this.panel = panel;
  }

  public final void onClick(MouseEvent e)
  {
    panel.handleClick();
  }

}
