/*
 * Base node for the system state tree; it stores its owning explorer and passes the rest of its
 * data to the base explorer node. Loading children does nothing and creating a child returns null,
 * so these nodes add no children on their own.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetInfo;

import javax.swing.Icon;

public class SystemStateTreeNode extends BaseExplorerNode {

	private final JSystemStateTreeExplorer explorer;

	public SystemStateTreeNode(JSystemStateTreeExplorer explorer) {
		this.explorer = explorer;
	}

	public SystemStateTreeNode(JSystemStateTreeExplorer explorer, Object userObject, BackupSetInfo backupSetInfo, Icon icon, String name, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		super(userObject, backupSetInfo, icon, name, flag1, flag2, flag3, flag4);
		this.explorer = explorer;
	}

	protected void loadChildren() {
	}

	protected BaseExplorerNode createChild(Object userObject, boolean flag) {
		return null;
	}

}
