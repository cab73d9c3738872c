/*
 * System-state tree node that passes its owning explorer and flags to SystemStateTreeNode, keeps
 * its own reference to that explorer, and always answers false to expandChildren.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

class SystemStateNode extends SystemStateTreeNode
{
	private final JSystemStateTreeExplorer jSystemStateTreeExplorer;

	SystemStateNode (
		JSystemStateTreeExplorer a,
		Object aTarget,
		BackupSet aJobed,
		Icon aIcon,
		String aName,
		boolean aChecked,
		boolean aVisible,
		boolean aExpandable,
		boolean aLeaf
		)
	{
		super(a, aTarget, aJobed, aIcon, aName, aChecked, aVisible, aExpandable, aLeaf);
		jSystemStateTreeExplorer = a;
 	}

	public boolean expandChildren()
	{
		return false;
	}
}
