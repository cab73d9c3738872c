/*
 * Menu entry whose click opens the schedule list panel's properties view, passing null as the
 * selected item.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ResetMenuItem
  extends AbstractIconTextPanel
{
  ResetMenuItem(BackupScheduleListPanel backupSet, String menuLabel, Icon icon)
  {
    super(menuLabel, icon);
    bs_ = backupSet;
  }

  public final void handleMouse(MouseEvent ev)
  {
    BackupScheduleListPanel.showPropertiesFor(bs_, null);
  }

  private final BackupScheduleListPanel bs_;
}
