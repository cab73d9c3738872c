/*
 * Orders explorer nodes by calling compareTo on their sort names. A pair in which either object is
 * not an ExplorerNode compares as equal instead of throwing.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.Comparator;

class NodeNameComparator2 implements Comparator {

	private final SortedExplorerTableModel model;

	NodeNameComparator2(SortedExplorerTableModel model) {
		this.model = model;
	}

	public int compare(Object first, Object second) {
		if (first instanceof ExplorerNode && second instanceof ExplorerNode) {
			ExplorerNode firstNode = (ExplorerNode) first;
			ExplorerNode secondNode = (ExplorerNode) second;
			return firstNode.getSortName().compareTo(secondNode.getSortName());
		} else {
			return 0;
		}
	}

}
