/*
 * Childless node in the MySQL tree: populate adds nothing and createChild returns null. It keeps a
 * reference to the explorer that built it.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

public class MySqlLeafNode extends ExplorerNode2 
{
	private final JMySQLTreeExplorer explorer;

	public MySqlLeafNode(JMySQLTreeExplorer explorer, Object sUserObject, BackupSet bs, Icon icon,
						 String nodeName, boolean state, boolean isLeaf) 
	{
		super(sUserObject, bs, icon, nodeName, state, true, isLeaf, false);
		this.explorer = explorer;
	}

	protected void populate()
	{		
	}
	
	protected ExplorerNode2 createChild(Object sUserObject, boolean state)
	{
		return null;
	}
}
