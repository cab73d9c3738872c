package com.ixdaria.obc;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The placeholder child a FileTreeNode with children gets until they are loaded, so the tree shows
 * the node as expandable; loadChildren removes it. It holds nothing and has no children.
 */
class ChildGroupNode extends DefaultMutableTreeNode
{
	ChildGroupNode(FileTreeNode parent)
	{
		super(null, false);
	}
}
