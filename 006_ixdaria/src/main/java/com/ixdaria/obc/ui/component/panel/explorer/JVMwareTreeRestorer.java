package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * JFileTreeRestorer implementation for VMware Backup Source
 *
 */
public class JVMwareTreeRestorer extends JFileTreeRestorer
{
	protected static final Icon serverIcon = new ImageIcon( JVMwareTreeRestorer.class.getResource("/images/node_vmware_svr.gif"));
	protected static final Icon vmIcon = new ImageIcon( JVMwareTreeRestorer.class.getResource("/images/node_vmware_vm.gif"));

	// Reload the data on showing the tree panel
	public void reloadOnShow(boolean checkReload)
	{
		// While a restore is in progress the tree is not rebuilt. Otherwise the static node cache
		// is cleared and the tree refreshed.
		if (checkReload && !restoring)
		{
			ExplorerTreeNode.getCache().clear();
			refresh();
		}

		super.reloadOnShow(checkReload);
	}

	//- tree node creator..................................................................................................

	/**
	 * Create a tree node for a backup file.
	 */
	protected FileNode createNode(BackupFile backupFile, BackupSetConfig backupSource, Icon nodeIcon, String nodeName,
								  boolean isDirectory, boolean hasChildNode, boolean isFiltered, boolean showFileDetails )
	{
		// The restoring flag is passed to every node built while it is set.
		return new VmTreeNode(backupFile, backupSource, nodeIcon, nodeName, isDirectory, hasChildNode, isFiltered, showFileDetails, restoring);
	}
}
