/*
 * Sorts MAPI mail nodes newest first by received date; if either object is not a mail node, the
 * pair compares as equal.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Comparator;

class MailDateComparator implements Comparator {
	private final MapiNodeTreeNode node;
	
	MailDateComparator(final MapiNodeTreeNode node) {
		super();
		this.node = node;
	}
	
	public final int compare(final Object o1, final Object o2) {
		if (o1 instanceof MAPINodes.MAPIMailNode && o2 instanceof MAPINodes.MAPIMailNode) {
			Long date1 = new Long(((MAPINodes.MAPIMailNode) o1).getRecDate());
			Long date2 = new Long(((MAPINodes.MAPIMailNode) o2).getRecDate());
			return date2.compareTo(date1); // descending by date
		}
		// A pair with any non-mail object is treated as equal, so a stable sort leaves such items
		// where they were.
		return 0;
	}
}
