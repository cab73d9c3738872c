package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickAction
  extends IconButton3
{
  private final ExtensionFilterPanel owner;
  
  IconClickAction(ExtensionFilterPanel paramExtensionFilterPanel, String paramString, Icon paramIcon)
  {
    super(paramString, paramIcon);
    this.owner = paramExtensionFilterPanel;
  }
  
  /**
   * Clicking delegates to ExtensionFilterPanel.addExtensionFor on the owning panel.
   */
  public final void handleMouse(MouseEvent paramMouseEvent)
  {
    ExtensionFilterPanel.addExtensionFor(this.owner);
  }
}
