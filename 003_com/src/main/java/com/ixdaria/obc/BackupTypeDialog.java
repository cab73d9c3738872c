/*
 * Dialog that picks its settings panel from the backup set's type and hands the set to that panel.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;

public class BackupTypeDialog
  extends BackupDialogBase
{
  public BackupTypeDialog(Dialog parent, DecryptSetOptions subpanel, String settingsTitle, String iconName)
  {
    super(parent, subpanel, settingsTitle, iconName);
  }
  
  public BackupTypeDialog(Frame parent, DecryptSetOptions subpanel, String settingsTitle, String iconName)
  {
    super(parent, subpanel, settingsTitle, iconName);
  }
  
  protected final void createPanel()
  {
    // Without backup set info the type falls back to "FILE", which matches neither name and gives
    // a BackupServerPanel.
    String type = backupSetInfo != null ? backupSetInfo.getType() : "FILE";
    if ("ShadowProtect Bare Metal".equals(type)) {
      panel = new DefaultSettings();
    } else if ("Microsoft Windows System Backup".equals(type)) {
      panel = new MsSystemBackupPanel();
    } else {
      panel = new BackupServerPanel();
    }
    panel.setBackupSet(backupSetInfo);
  }
}
