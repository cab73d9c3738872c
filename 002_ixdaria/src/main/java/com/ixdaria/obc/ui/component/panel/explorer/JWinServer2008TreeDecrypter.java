/*
 * Decrypt tree for Windows Server 2008 backups, built from MssvrMachineNode nodes.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JWinServer2008TreeDecrypter extends JFileTreeDecrypter
{

	/**
	 * After the superclass expands the tree, selection moves down to the first child of the
	 * selected node.
	 */
	protected void expandTree()
	{
		//expand the node
		super.expandTree();

		TreePath tp;
		//try to set the first child of the selected node as the selected node
		tp = jExplorerTree.getSelectionPath();
		// Each break leaves the selection unchanged: when the selected node is not an
		// ExplorerNode2, has no children, or has a first child that is not an ExplorerNode2.
		reExpand: {
			Object obj = tp.getLastPathComponent();
			//get the last component of the selected path
			if (obj instanceof ExplorerNode2 == false)
				break reExpand;
			ExplorerNode2 node = (ExplorerNode2) obj;
			if (node == null || node.getChildCount() <= 0)
				break reExpand;
			TreeNode tn = node.getChildAt(0);
			if (tn == null || tn instanceof ExplorerNode2 == false)
				break reExpand;
			node = (ExplorerNode2) tn;
			tp = new TreePath(node.getPath());
			jExplorerTree.setSelectionPath(tp);
		}
	}

	protected BackupItemNode createRestorerNode(FileEntry currentEntry, RestoreFileSet rfs, Icon childIcon, String childName, boolean visible, boolean hasChild,
										boolean checkable, boolean isFile)
	{
		// A file set that is not a BackupSet2 is passed on as null.
		return new MssvrMachineNode(currentEntry, (rfs instanceof BackupSet2) ? (BackupSet2) rfs : null, childIcon, childName, visible, hasChild,
				checkable, isFile);
	}
}
