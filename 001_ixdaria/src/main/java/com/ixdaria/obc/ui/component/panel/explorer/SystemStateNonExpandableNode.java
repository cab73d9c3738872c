/*
 * System state tree node whose isExpandable always answers false. Every constructor argument goes
 * straight to the superclass, and the explorer reference is also kept here.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetInfo;

import javax.swing.Icon;

class SystemStateNonExpandableNode extends SystemStateTreeNode {

	private final JSystemStateTreeExplorer explorer;

	SystemStateNonExpandableNode(JSystemStateTreeExplorer explorer, Object userObject, BackupSetInfo backupSetInfo, Icon icon, String name, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		super(explorer, userObject, backupSetInfo, icon, name, flag1, flag2, flag3, flag4);
		this.explorer = explorer;
	}

	public boolean isExpandable() {
		return false;
	}

}
