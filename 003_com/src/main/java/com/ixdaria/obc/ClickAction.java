/*
 * Label that, whenever handleMouse receives a mouse event, asks its owning ActionPanel to show the
 * filter panel.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickAction extends BaseLabel
{
  private final ActionPanel dialog;

  ClickAction(ActionPanel paramBackupSettingDialog, String paramString, Icon paramIcon)
  {
    super(paramString, paramIcon);
    this.dialog = paramBackupSettingDialog;
  }

  public final void handleMouse(MouseEvent paramMouseEvent)
  {
    this.dialog.showFilterPanel();
  }
}
