/*
 * System-state node that never loads children. It acts as a leaf even when it is flagged lazy or
 * expandable.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSet;

import javax.swing.Icon;

class SystemStateLeafNode extends SystemStateNode
{
	private final JSystemStateTreeExplorer explorer;

	SystemStateLeafNode(JSystemStateTreeExplorer explorer, Object userObject, BackupSet fileOps,
			Icon icon, String label, boolean expandable, boolean selectable, boolean visible,
			boolean lazy)
	{
		super(explorer, userObject, fileOps, icon, label, expandable, selectable, visible, lazy);
		this.explorer = explorer;
	}


	/**
	 * Always returns false, so populateChildren is never reached and no placeholders are added
	 * under this node.
	 */
	public boolean loadChildren()
	{
		return false;
	}
}
