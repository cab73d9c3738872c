/*
 * Explorer node for the system-state tree that has no dynamic children. It keeps a reference to
 * its owning explorer.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSet;

import javax.swing.Icon;

public class SystemStateNode extends ExplorerTreeNode
{
	private final JSystemStateTreeExplorer explorer;

	public SystemStateNode(JSystemStateTreeExplorer explorer)
	{
		super();
		this.explorer = explorer;
	}

	public SystemStateNode(JSystemStateTreeExplorer explorer, Object userObject, BackupSet fileOps,
			Icon icon, String label, boolean expandable, boolean selectable, boolean visible,
			boolean lazy)
	{
		super(userObject, fileOps, icon, label, expandable, selectable, visible, lazy);
		this.explorer = explorer;
	}


	/**
	 * Adds nothing, so when loadChildren runs on a lazy node it leaves the node without children.
	 */
	protected void populateChildren()
	{
	}


	/**
	 * Always returns null.
	 */
	protected ExplorerTreeNode createChild(Object userObject, boolean lazy)
	{
		return null;
	}
}
