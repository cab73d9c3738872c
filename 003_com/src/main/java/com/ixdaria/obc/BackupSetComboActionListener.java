/*
 * Forwards each action event it receives, unchanged, to jcmbboxBackupSet_actionPerformed on the
 * JSelectBsetToBlockDialog given at construction.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

class BackupSetComboActionListener implements ActionListener
{
	private JSelectBsetToBlockDialog setToBlock = null;

	BackupSetComboActionListener(JSelectBsetToBlockDialog level)
	{
		this.setToBlock = level;
	}

	public final void actionPerformed(ActionEvent ev)
	{
		this.setToBlock.jcmbboxBackupSet_actionPerformed(ev);
	}
}
