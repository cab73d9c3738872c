/*
 * Swing action listener that forwards each ActionEvent unchanged to the given dialog's
 * jcmbboxBackupSet_actionPerformed, so the dialog holds all of the handling logic.
 */
package com.ixdaria.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

class BackupSetComboListener implements ActionListener
{
	private JSelectBsetToBlockDialog adaptee;

	BackupSetComboListener(JSelectBsetToBlockDialog adaptee) 
	{
		this.adaptee = adaptee;
	} 

	public final void actionPerformed(ActionEvent event)
	{
		adaptee.jcmbboxBackupSet_actionPerformed(event);
	}
}
