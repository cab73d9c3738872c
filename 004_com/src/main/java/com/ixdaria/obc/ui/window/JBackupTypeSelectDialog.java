/*
 * Shows a dialog where the user picks a backup type, and records whether it was confirmed or
 * cancelled. Each constructor creates the panels before init builds the layout. A caller can store
 * a set with setBackupSet and call showDialog(), or pass the set straight to showDialog. The
 * choice is then read with getBackupType and getUserOption.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.BackupTypePanel;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.ui.BackupTypeDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBackupTypeSelectDialog extends BaseDialog implements
		BackupTypeDialog {

	/**
	 * Holds -1 until doCancel sets 0 or doOK sets 1, so it stays -1 if neither runs.
	 */
	protected int iOption = -1;

	private BackupSet backupSet = null;

	JPanel				jBackupTypePanel;
	BackupTypePanel		jBackupTypeTitlePanel;

    BorderLayout backupTypeBorderLayout;

    public JBackupTypeSelectDialog()
	{
		jBackupTypePanel		= new JPanel();
		backupTypeBorderLayout	= new BorderLayout();

		jBackupTypeTitlePanel	= new BackupTypePanel();

		init();
	}

	public JBackupTypeSelectDialog(Dialog owner)
	{
		super(owner);

		jBackupTypePanel		= new JPanel();
		backupTypeBorderLayout	= new BorderLayout();

		jBackupTypeTitlePanel	= new BackupTypePanel();

		init();
	}

	public JBackupTypeSelectDialog(Frame owner)
	{
		super(owner);

		jBackupTypePanel		= new JPanel();
		backupTypeBorderLayout	= new BorderLayout();

		jBackupTypeTitlePanel	= new BackupTypePanel();

		init();
	}

	/**
	 * jbInit must fill jBackupTypePanel before moreInit adds it to the content panel. An exception
	 * is only printed, which can leave the dialog partly built.
	 */
	private final void init()
	{
		try
		{
			jbInit();
			moreInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void jbInit()

	{
		jBackupTypePanel.setLayout(backupTypeBorderLayout);
		jBackupTypePanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		jBackupTypePanel.setOpaque(false);

		setTitle("Select Backup Type");

		jBackupTypePanel.add(jBackupTypeTitlePanel, BorderLayout.NORTH);

	}

	private final void moreInit()
	{
		getContentPanel().add(jBackupTypePanel, BorderLayout.CENTER);
	}

	protected final void doCancel()
	{
		// Recorded before the superclass handles the cancel, so the value is already set when that
		// handling runs.
		iOption = 0;
		super.doCancel();
	}

	protected final void doOK()
	{
		iOption = 1;
		super.doOK();
	}

	public final String getBackupType()
	{
		return jBackupTypeTitlePanel.getSelectedAction();
	}

	public final int getUserOption()
	{
		return iOption;
	}

	public final void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
	}

	/**
	 * Shows the dialog for the set given to setBackupSet and returns the user's option, 1 for OK.
	 */
	public final int showDialog()
	{
		// Uses the set stored by setBackupSet; if none was stored, the null goes through and
		// "FILE" is shown.
		showDialog(backupSet);

		return iOption;
	}

	public final void showDialog(BackupSet backupSet)
	{
		// Default for a null set; otherwise the set's own type is preselected in the panel.
		String strBackupType = "FILE";

		if (backupSet != null)
		{
			strBackupType = backupSet.getType();
		}

		jBackupTypeTitlePanel.showBackupType(strBackupType, "", "");

		setVisible(true);
	}

}
