package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Message;
import com.ixdaria.obc.ui.component.panel.JVMwareBuSrcPanel;
import com.ixdaria.obc.ui.component.panel.explorer.JVMListExplorer;
import com.ixdaria.obc.ui.component.panel.explorer.VmTreeNode2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;

/**
 * Dialog for JVMListExplorer: the advanced choice of the virtual machines of one VMware host.
 * Edits go to a copy of the set; confirm checks the VM quota before they reach the set itself.
 */
public class JVMwareExplorerDialog extends JBasicCtrlDialog
{
	protected BackupSet originalSet = null;
	protected BackupSet workingSet = null;
	protected ArrayList selectedItems = null;

	JVMListExplorer jExplorer = null;

	public JVMwareExplorerDialog(Frame parent, VmTreeNode2 node, BackupSet backupSet, ArrayList selectedItems)
	{
		super(parent);
		init(node, backupSet, selectedItems);
	}

	public JVMwareExplorerDialog(Dialog parent, VmTreeNode2 node, BackupSet backupSet, ArrayList selectedItems)
	{
		super(parent);
		init(node, backupSet, selectedItems);
	}

	private void init(VmTreeNode2 node, BackupSet backupSet, ArrayList selectedItems)
	{
		this.originalSet = backupSet;
		this.workingSet = (backupSet != null ? (BackupSet) backupSet.clone() : null);
		this.selectedItems = selectedItems;

		try
		{
			jExplorer = new JVMListExplorer(workingSet, node);
			jExplorer.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			setResizable(true);
			setTitle(Message.bundle.getMessage("ADVANCED_BACKUP_SOURCE"));

			getBasePanel().add(jExplorer, BorderLayout.CENTER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Dialogs.showMessage(this, e.getMessage());
		}
	}

	protected void onConfirm()
	{
		if (workingSet != null)
		{
			// A selection over the quota keeps the dialog open and the set as it was.
			try
			{
				JVMwareBuSrcPanel.validateQuota(selectedItems, workingSet);
			}
			catch (Exception e)
			{
				Dialogs.showMessage(this, e.getMessage());
				return;
			}

			originalSet.setIncludedSources(new ArrayList(workingSet.getIncludedSources()));
			originalSet.setExcludedSources(new ArrayList(workingSet.getExcludedSources()));
			originalSet.setFilters(new ArrayList(workingSet.getFilters()));
		}

		super.onConfirm();
	}
}
