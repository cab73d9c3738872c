/*
 * Backup-source panel for MySQL, with a JMySQLTreeExplorer filling its centre. The constructor
 * builds the explorer and then applies the backup set, which setBackupSet passes to the parent
 * class and to the explorer.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JMySQLTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class JMySQLBuSrcPanel
    extends JBuSrcPanel
{

    JMySQLTreeExplorer jMySQLTreeExplorer = null;

    BorderLayout borderLayout1 = new BorderLayout();

    public JMySQLBuSrcPanel(Dialog owner, BackupSet set, boolean newBackupSet) {
        // The flag is assigned before initExplorer because the explorer is built with it.
        this.newBackupSet = newBackupSet;
        initExplorer(owner);
        // This must come after initExplorer, since setBackupSet uses jMySQLTreeExplorer.
        setBackupSet(set);
    }

    private void initExplorer(Dialog owner) {
        jMySQLTreeExplorer = new JMySQLTreeExplorer(owner, this.newBackupSet);
        this.setLayout(borderLayout1);
        this.setOpaque(false);
        this.add(jMySQLTreeExplorer, BorderLayout.CENTER);
    }

    protected String getSelectPrompt() {
        return Messages.messages.getMessage("SELECT_DATABASE_MSG");
    }

    /**
     * Does nothing for this source type.
     */
    public void reload() {
    }

    public void setBackupSet(BackupSet set) {
        super.setBackupSet(set);

        jMySQLTreeExplorer.setBackupSet(set);
    }

}
