package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.obc.ui.component.panel.explorer.VMwareBackupItem;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * JFileTreeDecrypter implementation for VMware Backup Source
 *
 */
public class JVMwareTreeDecrypter extends JFileTreeDecrypter
{
	/**
	 * Icons are loaded through JVMwareTreeExplorer's class, so they resolve the same image
	 * resources as the explorer tree.
	 */
	protected static final Icon serverIcon = new ImageIcon( JVMwareTreeExplorer.class.getResource("/images/node_vmware_svr.gif"));
	protected static final Icon vmIcon = new ImageIcon( JVMwareTreeExplorer.class.getResource("/images/node_vmware_vm.gif"));

	/**
	 * Refresh the current node, on show
	 *
	 */
	public void reloadOnShow(boolean checkReload)
	{
		// While a decrypt is running the tree is left as it is. Otherwise the node cache is
		// cleared and the tree rebuilt before the superclass handles the show.
		if (checkReload && !decrypt)
		{
			// getCache() is static, so clearing it affects every tree that reads from this cache.
			ExplorerTreeNode.getCache().clear();
			refresh();
		}

		super.reloadOnShow(checkReload);
	}


	//- tree node creator..................................................................................................

	/**
	 * Create a tree node for a backup file.  The backup source is passed on only if it is a VMware backup item.
	 *
	 */
	protected FileNode createNode(BackupFile backupFile, BackupSetConfig backupSource, Icon nodeIcon, String nodeName,
								  	boolean isDirectory, boolean hasChildNode, boolean isFiltered, boolean showFileDetails )
	{
		// Any other kind of backup source is passed as null, so VMwareTreeNode must accept a null
		// item.
		VMwareBackupItem vmwareItem = (backupSource instanceof VMwareBackupItem ? (VMwareBackupItem)backupSource : null);
		return new VMwareTreeNode(backupFile, vmwareItem, nodeIcon, nodeName, isDirectory, hasChildNode, isFiltered, showFileDetails, decrypt);
	}
}
