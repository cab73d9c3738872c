/*
 * Icon-and-text panel tied to a BackupHomeWindow, which it passes along when handling mouse input.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class IconMouseAction
  extends AbstractIconTextPanel
{
  private final BackupHomeWindow owner;
  
  IconMouseAction(BackupHomeWindow paramBackupHomeWindow, Icon paramIcon, String paramString)
  {
    super(paramIcon, paramString);
    this.owner = paramBackupHomeWindow;
  }
  
  /**
   * Clicking delegates to BackupHomeWindow.invokeOpenDecryptDialog on the owning window.
   */
  public final void handleMouse(MouseEvent paramMouseEvent)
  {
    BackupHomeWindow.invokeOpenDecryptDialog(this.owner);
  }
}
