/*
 * Restore tree for the same backups: enabling it before it has been updated clears the checked set
 * and rebuilds. Its restore nodes are ClusterResourceTreeNode. getIcon shows initialStoreIcon for
 * VM nodes whose store path MSHyperVMgr reports as an initial store, and otherwise defers to
 * JMSVMTreeExplorer.getIcon.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

public class JMSVMTreeRestorer extends JFileTreeRestorer implements ExplorerIcons
{
	public void setTreeEnabled(boolean b)
	{
		if (b && !updated)
		{
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		super.setTreeEnabled(b);
	}

	protected BackupItemNode createRestorerNode(FileEntry entry, RestoreFileSet owner, Icon icon, String id, boolean checkable, boolean editable, boolean leaf, boolean allowMultiple)
	{
		return new ClusterResourceTreeNode(entry, owner, icon, id, checkable, editable, leaf, allowMultiple, updated);
	}

	public static Icon getIcon(String type, String path, String storePath)
	{
		if ("VM_TYPE".equals(type) && MSHyperVMgr.isInitialStore(storePath))
			return initialStoreIcon;
		else
			return JMSVMTreeExplorer.getIcon(type, path);
	}
}
