/*
 * Builds the backup source tree, then moves the selection from the selected node to its first
 * child. Its nodes are created as BackupSourceNode.
 */
package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SelectFirstChildTree extends BackupSourceTree
{
	protected final void constructTree()
	{
		super.constructTree();
		// Selection the first item
		Object selecObj = tree.getSelectionPath().getLastPathComponent();
		
		// The selection moves only when the selected node is a FileTreeNode with at least one
		// child and that first child is also a FileTreeNode. Otherwise the selection stays as the
		// parent set it.
		if (!(selecObj instanceof FileTreeNode)) return;		
		
		FileTreeNode selesNode = (FileTreeNode)selecObj;
		
		if (selesNode != null && selesNode.getChildCount() > 0)
		{			
			// Get First Item
			TreeNode tn = selesNode.getChildAt(0);
			
			// Select First Item
			if (tn != null && tn instanceof FileTreeNode)
				tree.setSelectionPath(new TreePath(((FileTreeNode)tn).getPath()));
		}
	}
	
	protected final FileTreeNode3 createNode(BackupFile file, CopyConfig selection, Icon icon, String text, boolean isSelectable, boolean isExpandable, boolean isHidden, boolean isChildrenHidden)
	{
		return new BackupSourceNode(file, selection, icon, text, isSelectable, isExpandable, isHidden, isChildrenHidden);
	}
}
