package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The placeholder child a folder node holds until it is expanded, so the tree shows an expand
 * handle before the folder is read; expandChildren drops it. The parent adds it.
 */
class LazyChildNode extends DefaultMutableTreeNode
{
	LazyChildNode(ExplorerNode2 parent)
	{
		super("");
	}

	public boolean isLeaf()
	{
		return true;
	}
}
