/*
 * Tree node that reports its state flags by passing the inherited state holder's current state,
 * with false as the second argument, to the inherited getStateCode.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

class FileTreeNode4 extends ExchangeTreeNode
{
	private final ExchangeTreeView2 owner;
	
	FileTreeNode4(ExchangeTreeView2 owner, Object value, BackupSet backupSet, Icon icon, String str, boolean selected, boolean bool1, boolean addExchNode)
	{
		super(owner, value, backupSet, icon, str, selected, bool1, addExchNode);
		this.owner = owner;
	}

	protected final int getStateFlags()
	{
		return getStateCode( stateHolder.getState(), false);
	}

}
