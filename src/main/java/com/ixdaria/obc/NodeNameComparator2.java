package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

/**
 * Orders folder nodes by display name. Any pair involving a non-MAPI node compares as equal.
 */
class NodeNameComparator2 implements Comparator {
	private final MapiNodeTreeNode node;

	NodeNameComparator2(final MapiNodeTreeNode node) {
		this.node = node;
	}

	public final int compare(final Object o1, final Object o2) {
		if (o1 instanceof MAPINodes.MAPINode && o2 instanceof MAPINodes.MAPINode) {
			return ((MAPINodes.MAPINode) o1).getDisplayName().compareTo(((MAPINodes.MAPINode) o2).getDisplayName());
		}
		return 0;
	}
}
