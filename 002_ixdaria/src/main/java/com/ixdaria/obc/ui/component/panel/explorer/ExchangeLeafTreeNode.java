/*
 * A tree node that never expands. Because expandChildren always returns false, the parent's child
 * listing and population never run for it. Construction and the filtering of names are inherited
 * unchanged.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;

import javax.swing.Icon;

class ExchangeLeafTreeNode extends ExchangeTreeNode {

	private final JMSExchangeTreeExplorer utilsForLog;

	ExchangeLeafTreeNode(JMSExchangeTreeExplorer exUtils, Object object, BackupSet operations, Icon icon, String displayName, boolean checked, boolean isLeaf, boolean leafEnabled, boolean justAdded, ArrayList filteredNames) {
		super(exUtils, object, operations, icon, displayName, checked, isLeaf, leafEnabled, justAdded, filteredNames);
		utilsForLog = exUtils;
	}

	public boolean expandChildren() {
		// Children are never expanded for this node
		return false;
	}
}
