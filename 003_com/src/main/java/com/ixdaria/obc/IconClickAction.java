/*
 * Icon button whose mouse handling calls ExtensionFilterPanel.addExtensionFor on its owning panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickAction
  extends IconButton3
{
  private final ExtensionFilterPanel owner;
  
  IconClickAction(ExtensionFilterPanel owner, String text, Icon icon)
  {
    super(text, icon);
    this.owner = owner;
  }
  
  public final void handleMouse(MouseEvent e)
  {
    ExtensionFilterPanel.addExtensionFor(this.owner);
  }
}
