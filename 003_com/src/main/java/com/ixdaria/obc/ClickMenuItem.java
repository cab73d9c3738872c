/*
 * Icon button for a RetentionPolicyPanel that, on a mouse event, starts policy editing through
 * editPolicyFromListener with a null second argument.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickMenuItem extends IconButton3
{
  private final RetentionPolicyPanel owner;

  ClickMenuItem(RetentionPolicyPanel paramRetentionPolicyPanel, String paramString, Icon paramIcon)
  {
    super(paramString, paramIcon);
    this.owner = paramRetentionPolicyPanel;
  }

  public final void handleMouse(MouseEvent paramMouseEvent)
  {
    RetentionPolicyPanel.editPolicyFromListener(this.owner, null);
  }
}
