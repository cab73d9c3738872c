/*
 * Restore tree for VMware backups whose nodes are HypervisorTreeNode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.VmHostConstants;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JVMwareTreeRestorer extends JFileTreeRestorer implements VmHostConstants
{
	protected final static Icon serverIcon = new ImageIcon(JVMwareTreeRestorer.class.getResource("/images/node_vmware_svr.gif"));
	protected final static Icon vmIcon = new ImageIcon(JVMwareTreeRestorer.class.getResource("/images/node_vmware_vm.gif"));


	/**
	 * When enabling a tree not yet updated, the static checked-node set is cleared and the tree is
	 * rebuilt before the superclass enables it, so no checks are carried over.
	 */
	public void setTreeEnabled(boolean isEnabled)
	{
		if (isEnabled && !updated)
		{
			// Reset the checked nodes if the tree is not updated yet
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		super.setTreeEnabled(isEnabled);
	}

	protected BackupItemNode createRestorerNode(FileEntry currentEntry, RestoreFileSet rfs, Icon childIcon, String childName, boolean visible,
												boolean hasChild, boolean checkable, boolean isFile)
	{
		// Passes the current updated flag to each node it creates.
		return new HypervisorTreeNode(currentEntry, rfs, childIcon, childName, visible, hasChild, checkable, isFile, this.updated);
	}
}
