/*
 * Shows an SQL Server tree explorer as the backup-source picker for a backup set and returns the
 * database-selection prompt from getSelectPrompt. newBackupSet is stored before the explorer is
 * built, and setBackupSet runs last because it forwards the set to that explorer.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JMSSQLTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class JMSSQLBuSrcPanel extends JBuSrcPanel
{
  JMSSQLTreeExplorer jMSSQLTreeExplorer = null;

  BorderLayout borderLayout1 = new BorderLayout();

  public JMSSQLBuSrcPanel(Dialog caller, BackupSet settings,
          boolean newBackupSet)
  {
    this.newBackupSet = newBackupSet;

    buildExplorer(caller);
    setBackupSet(settings);
  }

  private void buildExplorer(Dialog caller)
  {
    jMSSQLTreeExplorer = new JMSSQLTreeExplorer(caller, newBackupSet);
    this.setLayout(borderLayout1);

    this.setOpaque(false);
    this.add(jMSSQLTreeExplorer, BorderLayout.CENTER);
  }

  protected String getSelectPrompt()
  {
    return Messages.bundle.getMessage("SELECT_DATABASE_MSG");
  }

  public void reload()
  {
  }

  public void setBackupSet(BackupSet settings)
  {
    super.setBackupSet(settings);
    jMSSQLTreeExplorer.setBackupSet(settings);
  }
}
