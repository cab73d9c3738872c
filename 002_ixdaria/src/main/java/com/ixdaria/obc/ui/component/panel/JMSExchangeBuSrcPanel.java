/*
 * Shows an Exchange tree explorer as the backup-source picker for a backup set and checks that a
 * source was chosen. The constructor stores newBackupSet before building the explorer, which takes
 * that flag. It calls setBackupSet only afterwards because this override forwards the set to the
 * explorer, which must already exist.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class JMSExchangeBuSrcPanel extends JBuSrcPanel
{
  JMSExchangeTreeExplorer jMSExchangeTreeExplorer = null;

  BorderLayout borderLayout1 = new BorderLayout();

  public JMSExchangeBuSrcPanel(Dialog caller, BackupSet settings,
          boolean newBackupSet)
  {
    this.newBackupSet = newBackupSet;

    buildExplorer(caller);
    setBackupSet(settings);
  }

  private void buildExplorer(Dialog caller)
  {
    jMSExchangeTreeExplorer = new JMSExchangeTreeExplorer(caller, newBackupSet);
    this.setLayout(borderLayout1);

    this.setOpaque(false);
    this.add(jMSExchangeTreeExplorer, BorderLayout.CENTER);
  }

  // EO: Private member methods
  // SO: Public member methods

  public void verifySelection() throws Exception
  {
    // When the explorer has no backup manager the empty-source check is skipped and the selection
    // is accepted as it is.
    if (jMSExchangeTreeExplorer.getBackupManager() == null)
    {
      return;
    }

    if (backupSet.isBackupSourceEmpty())
    {
      throw new Exception(Messages.bundle
              .getMessage("SELECT_DATABASE_MSG"));
    }
  }

  public void reload()
  {
  }

  public void setBackupSet(BackupSet settings)
  {
    super.setBackupSet(settings);
    jMSExchangeTreeExplorer.setBackupSet(settings);
  }

  // EO: Public member methods
}
