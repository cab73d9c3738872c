/*
 * Platform node for plugin machine entries. It sets its icon and label from the BackupFile's node
 * type after the superclass constructor has run. Child nodes are further PluginMachineNodes and
 * require a PlatformBackupSetConfig.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.UIResources;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.PlatformBackupSetConfig;
import com.ixdaria.backup.TempFileChecker;

import javax.swing.Icon;

public class PluginMachineNode extends PlatformNode
{

	public PluginMachineNode(BackupFile userObject)
	{
		super(userObject);
		applyNodeIcon(userObject);
	}


	public PluginMachineNode(BackupFile userObject, PlatformBackupSetConfig p, String pathAppend)
	{
		super(userObject, p, pathAppend);
		applyNodeIcon(userObject);
	}


	public PluginMachineNode(BackupFile userObject, PlatformBackupSetConfig p, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible)
	{
		super(userObject, p, icon, label, expandable, selectable, visible);
		applyNodeIcon(userObject);
	}


	public PluginMachineNode(BackupFile userObject, PlatformBackupSetConfig p, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible, boolean lazy)
	{
		super(userObject, p, icon, label, expandable, selectable, visible, lazy);
		applyNodeIcon(userObject);
	}


	/**
	 * A null BackupFile, a null node type or any other type leaves the inherited icon and label. A
	 * type equal to TempFileChecker.platformVersion gets ":\" appended to the label and the root
	 * icon. The machine type gets the computer icon.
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
	 * Returns null unless the shared config is a PlatformBackupSetConfig. Otherwise the child
	 * reuses that config and takes this node's full path as pathAppend, or an empty string when
	 * the user object is not a BackupFile.
	 */
	protected FileNode createChildNode(BackupFile userObject)
	{
		String pathAppend = "";
		if (!(backupSetConfig instanceof PlatformBackupSetConfig))
		{
			return null;
		}

		if (this.userObject instanceof BackupFile)
		{
			pathAppend = ((BackupFile)this.userObject).getFullPath();
		}
		return new PluginMachineNode(userObject, (PlatformBackupSetConfig)backupSetConfig, pathAppend);
	}
}
