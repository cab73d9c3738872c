/*
 * Enabling this restore tree before it has been updated clears the checked set and rebuilds the
 * tree first. Each restore node it creates is a FileTreeNode, which gets the backup set only when
 * the owner is a BackupSet2.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

public class JMSVMTreeDecrypter extends JFileTreeDecrypter implements ExplorerIcons
{
	public void setTreeEnabled(boolean b)
	{
		if (b && !updated)
		{
			// getChecked is reached through the class, not this tree, so the cleared collection is
			// not tied to this instance.
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		super.setTreeEnabled(b);
	}

	protected BackupItemNode createRestorerNode(FileEntry entry, RestoreFileSet owner, Icon icon, String id, boolean checkable, boolean editable, boolean leaf, boolean allowMultiple)
	{
		// Any owner that is not a BackupSet2 passes a null backup set.
		return new FileTreeNode(entry, owner instanceof BackupSet2 ? (BackupSet2)owner : null, icon, id, checkable, editable, leaf, allowMultiple, updated);
	}
}
