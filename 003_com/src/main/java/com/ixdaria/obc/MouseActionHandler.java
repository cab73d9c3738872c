/*
 * Icon-and-text panel whose mouse handling opens the owning BackupHomeWindow's log dialog,
 * whatever the mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class MouseActionHandler extends AbstractIconTextPanel
{
  private final BackupHomeWindow owner;

  MouseActionHandler(BackupHomeWindow parmBackupHomeWindow, Icon parmIcon, String parmString)
  {
    super(parmIcon, parmString);
    owner = parmBackupHomeWindow;
  }

  public final void handleMouse(MouseEvent parmMouseEvent)
  {
    owner.openLogDialog();
  }
}
