package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JFileExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;

/**
 * Dialog for JFileExplorer: the advanced choice of the files and folders a file backup set backs
 * up. Edits go to a copy of the set and reach the set itself only on confirm.
 */
public class JFileExplorerDialog extends JBasicCtrlDialog
{
	protected BackupSet originalSet = null;
	protected BackupSet workingSet = null;

	JFileExplorer jExplorer = null;

	public JFileExplorerDialog(Frame parent, BackupSet backupSet, boolean newBackupSet)
	{
		super(parent);
		// The explorer must exist before setBackupSet and init, because both use jExplorer.
		jExplorer = new JFileExplorer(newBackupSet);
		setBackupSet(backupSet);
		init();
	}

	public JFileExplorerDialog(Dialog parent, BackupSet backupSet, boolean newBackupSet)
	{
		super(parent);
		jExplorer = new JFileExplorer(newBackupSet);
		setBackupSet(backupSet);
		init();
	}

	private void init()
	{
		try
		{
			jExplorer.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			setResizable(true);
			setTitle(Message.bundle.getMessage("ADVANCED_BACKUP_SOURCE"));

			getBasePanel().add(jExplorer, BorderLayout.CENTER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onConfirm()
	{
		if (workingSet != null)
		{
			// An empty selection blocks confirm and keeps the dialog open.
			if (workingSet.hasNoSelection())
			{
				Dialogs.showMessage(this, Messages.messages.getMessage("PLEASE_SELECT_FILES_DIRS_TO_BACKUP"));
				return;
			}

			originalSet.setIncludedSources(new ArrayList(workingSet.getIncludedSources()));
			originalSet.setExcludedSources(new ArrayList(workingSet.getExcludedSources()));
			originalSet.setFilters(new ArrayList(workingSet.getFilters()));
		}

		super.onConfirm();
	}

	public void setBackupSet(BackupSet backupSet)
	{
		originalSet = backupSet;
		workingSet = (backupSet != null ? (BackupSet) backupSet.clone() : null);

		jExplorer.setTreeSource(workingSet);
	}
}
