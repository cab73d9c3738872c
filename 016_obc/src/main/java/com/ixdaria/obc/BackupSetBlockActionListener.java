/*
 * Adapts the dialog to ActionListener: every action event it receives goes unchanged to the
 * dialog's jcmbboxBackupSet_actionPerformed, so the dialog holds all of the handling.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

class BackupSetBlockActionListener
        implements ActionListener
{
    private JSelectBsetToBlockDialog dialog;

    BackupSetBlockActionListener(JSelectBsetToBlockDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e)
    {
        this.dialog.jcmbboxBackupSet_actionPerformed(e);
    }
}
