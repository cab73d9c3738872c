/*
 * A backup source tree that, after each rebuild, moves the selection from the selected node down
 * to its first child, and builds its nodes as ServerNodeTreeNode instances.
 */
package com.ixdaria.backup;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SelectFirstChildTreeView extends BackupSourceTree {
	/**
	 * constructor
	 */
	public SelectFirstChildTreeView() {
	}

	/**
	 * rebuild the tree, then select the first child of the selected node
	 */
	protected final void rebuildTree() {
		super.rebuildTree();
		// The base rebuild must leave a selection, since a null selection path throws
		// NullPointerException here.
		final Object oRoot = tree.getSelectionPath().getLastPathComponent();
		if (!(oRoot instanceof BaseTreeNode)) {
			return;
		}
		BaseTreeNode rootNode = (BaseTreeNode)oRoot;	
		if (rootNode !=null && rootNode.getChildCount()>0) {
			TreeNode firstChild = rootNode.getChildAt(0);
			// A first child that is not a BaseTreeNode leaves the selection unchanged.
			if(firstChild!=null &&firstChild instanceof BaseTreeNode) {	
				tree.setSelectionPath(new TreePath(((BaseTreeNode)firstChild).getPath()));
			}
		}
	}

	/** create the tree node for a backup file */
	protected final BackupSetTreeNode createNode(BackupFile backupFile,
			Destination dest,
			Icon icon, 
			String showingText,
			boolean selectable, boolean leaf, boolean checkbox) {
		return new ServerNodeTreeNode(backupFile,  dest, icon, showingText,  selectable,leaf,checkbox);
	}
};
