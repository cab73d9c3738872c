/*
 * Fills the panel with a JOracleTreeExplorer and passes each backup set given to the panel on to
 * that explorer, after the base class has taken it.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JOracleTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;

/**
 * Backup source panel for Oracle database backup sets: the tree of its tablespaces.
 */
public class JOracleBuSrcPanel
    extends JBuSrcPanel
{

    JOracleTreeExplorer jOracleTreeExplorer = null;

    BorderLayout borderLayout1 = new BorderLayout();

    public JOracleBuSrcPanel(Dialog owner, BackupSet set, boolean newBackupSet) {
        // The flag is stored first because the explorer is built from it, and the explorer must
        // exist before setBackupSet, whose override forwards the set to it.
        this.newBackupSet = newBackupSet;
        initExplorer(owner);
        setBackupSet(set);
    }

    private void initExplorer(Dialog owner) {
        jOracleTreeExplorer = new JOracleTreeExplorer(owner, this.newBackupSet);
        this.setLayout(borderLayout1);
        this.setOpaque(false);
        this.add(jOracleTreeExplorer, BorderLayout.CENTER);
    }

    protected String getSelectPrompt() {
        return Messages.messages.getMessage("SELECT_DATABASE_MSG");
    }

    public void reload() {
    }

    public void setBackupSet(BackupSet set) {
        super.setBackupSet(set);

        jOracleTreeExplorer.setBackupSet(set);
    }

}
