/*
 * Warns that no backup set exists and offers to create one: the OK button is relabelled, and
 * confirming leads to the new-backup-set wizard on the same owner. showWarning shows the warning,
 * reads the confirmed flag through init, disposes the warning and only then opens the wizard,
 * attaching the optional listener. An owner that is neither a Frame nor a Dialog gets nothing
 * shown.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.window.wizard.JNewBackupSetWizardDialog;
import com.ixdaria.obc.ui.window.wizard.BackupSetListener;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class JNoBackupSetWarningDialog extends JMessageDialog
{
	/**
	 * Set only in onConfirm, so closing the warning any other way leaves it false.
	 */
	private boolean confirmed = false;
	
	public JNoBackupSetWarningDialog(Frame parent)
	{
		super(parent, Message.bundle.getMessage("NO_BACKUP_SET_WARNING"), JOptionPane.WARNING_MESSAGE);
		initComponents();
	}
	
	public JNoBackupSetWarningDialog(Dialog parent)
	{
		super(parent, Message.bundle.getMessage("NO_BACKUP_SET_WARNING"), JOptionPane.WARNING_MESSAGE);
		initComponents();
	}
	
	private void initComponents()
	{			
		jOKButton.setButtonText(Message.bundle.getMessage("CREATE_BACKUP_SET"));				
		// Passing null removes the icon from the relabelled OK button.
		jOKButton.setButtonIcon((Icon)null);
	}
	
	protected void onConfirm()
	{
		confirmed = true;
		super.onConfirm();
	}
	
	/**
	 * Reports whether the user confirmed; showWarning reads it after setVisible returns.
	 */
	public boolean init()
	{
		return confirmed;
	}
	
	public static void showWarning(Window parent, BackupSetListener listener)
	{
		boolean proceed = false;
		
    JNoBackupSetWarningDialog nbs_dialog = null; 
		if (parent instanceof Frame)
		{
			nbs_dialog = new JNoBackupSetWarningDialog((Frame) parent);
		}
		else if (parent instanceof Dialog)
		{
			nbs_dialog = new JNoBackupSetWarningDialog((Dialog) parent);
		}
		else
		{
			return;
		}
		
		nbs_dialog.setVisible(true);
		// The flag is read from the field before dispose, and the wizard opens only when it is
		// true.
		proceed = nbs_dialog.init();
		nbs_dialog.dispose();								
		
		if (proceed)
		{
			JNewBackupSetWizardDialog dialog = null;
			if (parent instanceof Frame)
			{
				dialog = new JNewBackupSetWizardDialog((Frame) parent, null);
			}
			else if (parent instanceof Dialog)
			{
				dialog = new JNewBackupSetWizardDialog((Dialog) parent, null);
			}
			else
			{
				return;
			}
			
			// The listener is optional; with null, the wizard runs with none attached.
			if (listener != null)
			{
				dialog.addBackupSetListener(listener);
			}
			
			dialog.setVisible(true);
		}		
	}
	
} // end of JNoBackupSetWarningDialog
