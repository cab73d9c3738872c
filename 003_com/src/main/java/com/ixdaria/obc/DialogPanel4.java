/*
 * Places an ExplorerDialog, created for the given dialog, as the centered content of a transparent
 * backup source panel and hands each backup set to both this panel and the explorer.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

/**
 * Backup source panel that hosts an <code>ExplorerDialog</code>.
 */
public class DialogPanel4 extends BackupSourcePanel
{
  ExplorerDialog contentPanel = null;
  BorderLayout layout = new BorderLayout();

  public DialogPanel4(Dialog dialog)
  {
    contentPanel = new ExplorerDialog(dialog);
    setLayout(layout);
    setOpaque(false);
    add(contentPanel, "Center");
  }

  public final void setBackupSet(BackupSet backupSet)
  {
    super.setBackupSet(backupSet);
    contentPanel.setBackupSet(backupSet);
  }

  public final void saveSettings()
  {
  }

}
