/*
 * Tree node that passes all its arguments to ExplorerTreeNode, keeps a reference to its explorer,
 * and never reports itself as expandable.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;

import javax.swing.Icon;

class JMSExchangeTreeNode
	extends ExplorerTreeNode
{
	private final JMSExchangeTreeExplorer explorer;
	
	JMSExchangeTreeNode(JMSExchangeTreeExplorer theFb, Object userobject, BackupSet bset_info, Icon icon, String nodeName, boolean isfile, boolean isroot, boolean hasChild, boolean launchApp, ArrayList al_filters)
	{
		super(theFb, userobject, bset_info, icon, nodeName, isfile, isroot, hasChild, launchApp,al_filters);
		explorer = theFb;
		
	}

	
	/**
	 * Returns false for every node, whatever hasChild was.
	 */
	public boolean isExpandable()
	{	
		return false;
	}

}
