/*
 * Platform node for the VMware tree that picks its icon from the BackupFile's node type. For
 * file-type entries it can turn selection off. Child nodes share the parent's config and noSelect
 * setting.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.UIResources;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.PlatformBackupSetConfig;

import javax.swing.Icon;

public class VMwareTreeNode extends PlatformNode
{

	public VMwareTreeNode(BackupFile userObject, PlatformBackupSetConfig p, String pathAppend, boolean noSelect)
	{
		super(userObject, p, pathAppend);
		this.noSelect = noSelect;
		applyNodeIcon(userObject);
	}

	public VMwareTreeNode(BackupFile userObject, PlatformBackupSetConfig p, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible, boolean lazy, boolean noSelect)
	{
		super(userObject, p, icon, label, expandable, selectable, visible, lazy);
		this.noSelect = noSelect;
		applyNodeIcon(userObject);
	}

	/**
	 * Locked nodes and nodes with a null BackupFile keep their current icon. Hypervisor and
	 * VM-folder types take the decrypter's server and VM icons. File entries take the file icon
	 * and become selectable only when noSelect is false.
	 */
	private void applyNodeIcon(BackupFile bf)
	{
		if (locked || bf == null)
		{
			return;
		}

		String nodeType = bf.getNodeType();
		if ("HYPERVISOR_NODE".equals(nodeType))
		{
			icon = JVMwareTreeDecrypter.serverIcon;
		}
		else if ("VMFOLDER_NODE".equals(nodeType))
		{
			icon = JVMwareTreeDecrypter.vmIcon;
		}
		else if ("VMFILE_NODE".equals(nodeType))
		{
			icon = UIResources.FILE_ICON;
			selectable = !noSelect;
		}
	}

	/**
	 * The child takes this node's full path as pathAppend, or an empty string when the user object
	 * is not a BackupFile. The shared config is cast to PlatformBackupSetConfig.
	 */
	protected FileNode createChildNode(BackupFile userObject)
	{
		String pathAppend = "";
		if (this.userObject instanceof BackupFile)
		{
			pathAppend = ((BackupFile) this.userObject).getFullPath();
		}
		return new VMwareTreeNode(userObject, (PlatformBackupSetConfig) backupSetConfig, pathAppend, noSelect);
	}
}
