/*
 * A menu entry button that, on any mouse event, opens the detail dialog of the summary panel it
 * was built with.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickableMenuItem extends IconButton3
{
  private final BackupSetSummaryPanel menu;

  ClickableMenuItem(BackupSetSummaryPanel menu, String menuname, Icon icon)
  {
    super(menuname, icon);

    this.menu = menu;
  }

  public final void handleMouse(MouseEvent event)
  {
    BackupSetSummaryPanel.openDetailDialog(menu);
  }
}
