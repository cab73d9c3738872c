/*
 * A tree node whose check state is always derived from the backup set's selected sources instead
 * of being held on the node. It is built the same way as its parent, which includes narrowing the
 * supplied filtered names to this node's path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;

import javax.swing.Icon;

class ExchangeFilteredTreeNode extends ExchangeTreeNode {

	private final JMSExchangeTreeExplorer exUtils;

	ExchangeFilteredTreeNode(JMSExchangeTreeExplorer exUtils, Object object, BackupSet operations, Icon icon, String displayName, boolean checked, boolean isLeaf, boolean leafEnabled, boolean justAdded, ArrayList filteredNames) {
		super(exUtils, object, operations, icon, displayName, checked, isLeaf, leafEnabled, justAdded, filteredNames);
		this.exUtils = exUtils;
	}

	protected int getState() {
		// state is derived from the backup set's selected sources
		return getCheckState(provider.getSelectedSources(), false);
	}

}
