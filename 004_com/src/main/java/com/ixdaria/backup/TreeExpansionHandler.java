package com.ixdaria.backup;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * TreeExpansionHandler forwards tree expansion events to its <code>TreeSelectionPanel</code>.
 */
class TreeExpansionHandler implements TreeExpansionListener {
	private final TreeSelectionPanel tree;
	/** create TreeExpansionHandler */
	TreeExpansionHandler(TreeSelectionPanel tree) {
		this.tree = tree;
	}
	
	/** Unused */
	public final void treeCollapsed(TreeExpansionEvent paramTreeExpansionEvent) {
	}
	/** dispatch the expansion event */
	public final void treeExpanded(TreeExpansionEvent event) {
		TreeSelectionPanel.dispatchExpansion(tree, event);
	}
}
