/*
 * File node for machine entries. After each superclass constructor has set the icon and label, it
 * adjusts them from the BackupFile's node type. Child nodes are again MachineNodes that share the
 * parent's backupSetConfig.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.UIResources;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.backup.TempFileChecker;

import javax.swing.Icon;

public class MachineNode extends FileNode
{
	public MachineNode(BackupFile userObject)
	{
		super(userObject);
		applyNodeIcon(userObject);
	}


	public MachineNode(BackupFile userObject, BackupSetConfig fileOps, String pathAppend)
	{
		super(userObject, fileOps, pathAppend);
		applyNodeIcon(userObject);
	}


	public MachineNode(BackupFile userObject, BackupSetConfig fileOps, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible)
	{
		super(userObject, fileOps, icon, label, expandable, selectable, visible);
		applyNodeIcon(userObject);
	}


	public MachineNode(BackupFile userObject, BackupSetConfig fileOps, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible, boolean lazy)
	{
		super(userObject, fileOps, icon, label, expandable, selectable, visible, lazy);
		applyNodeIcon(userObject);
	}


	/**
	 * A null BackupFile, a null node type or an unmatched type keeps the inherited icon and label.
	 * When the type equals TempFileChecker.platformVersion, the label gets ":\" appended, so "C"
	 * becomes "C:\", and the root icon is used. The machine type gets the computer icon.
	 */
	private void applyNodeIcon(BackupFile bf)
	{
		if (bf == null)
		{
			return;
		}

		String nodeType = bf.getNodeType();
		if (nodeType != null)
		{
			if (TempFileChecker.platformVersion.equals(nodeType))
			{
				label = new StringBuffer().append(label).append(":\\").toString();
				icon = UIResources.ROOT_ICON;
			}
			else if ("SHADOW_PROTECT_NODE_MACHINE".equals(nodeType))
			{
				icon = UIResources.COMPUTER_ICON;
			}
		}
	}


	/**
	 * The parent's full path becomes the child's pathAppend. It falls back to an empty string when
	 * this node's user object is not a BackupFile.
	 */
	protected FileNode createChildNode(BackupFile userObject)
	{
		String pathAppend = "";
		if (this.userObject instanceof BackupFile)
		{
			pathAppend = ((BackupFile)this.userObject).getFullPath();
		}
		return new MachineNode(userObject, backupSetConfig, pathAppend);
	}
}
