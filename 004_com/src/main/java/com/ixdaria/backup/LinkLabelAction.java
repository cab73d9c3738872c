/*
 * Icon-and-text panel that forwards each mouse event it handles to onLinkClicked on the
 * BackupOptionsPanel given at construction.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class LinkLabelAction
  extends AbstractIconTextPanel
{
  private final BackupOptionsPanel owner_;
  
  LinkLabelAction(BackupOptionsPanel backupoptionspanel, String s, Icon icon)
  {
    super(s, icon);
    owner_ = backupoptionspanel;
  }
  
  public final void handleMouse(MouseEvent mouseevent)
  {
    owner_.onLinkClicked();
  }
}
