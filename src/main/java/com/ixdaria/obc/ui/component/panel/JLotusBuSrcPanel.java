package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.component.panel.explorer.JLotusTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;

/**
 * Backup source panel for Lotus Domino and Lotus Notes backup sets: the set's notes.ini path
 * (JLotusPanel) above the Lotus explorer tree.
 */
public class JLotusBuSrcPanel
    extends JBuSrcPanel
{

    JLotusTreeExplorer jLotusTreeExplorer = null;

    JLotusPanel jLotusPanel = new JLotusPanel();

    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * newBackupSet must be set before initExplorer reads it. The explorer must exist before
     * setBackupSet forwards the set to it.
     */
    public JLotusBuSrcPanel(Dialog owner, BackupSet set, boolean newBackupSet) {
        this.newBackupSet = newBackupSet;
        initExplorer(owner);
        setBackupSet(set);
    }

    private void initExplorer(Dialog owner) {
        jLotusTreeExplorer = new JLotusTreeExplorer(owner, this.newBackupSet);
        this.setLayout(borderLayout1);
        this.setOpaque(false);
        this.add(jLotusPanel, BorderLayout.NORTH);
        this.add(jLotusTreeExplorer, BorderLayout.CENTER);
    }

    /**
     * Nothing to reload here. The tree explorer holds the selection.
     */
    public void reload() {
    }

    public void setBackupSet(BackupSet set) {
        super.setBackupSet(set);

        jLotusTreeExplorer.setBackupSet(set);
        jLotusPanel.setSettings(set);
    }

    /**
     * Writes the notes.ini path into the set; the tree writes the selection as it is made.
     */
    public void commit() {
        jLotusPanel.applyToSettings();
    }

}
