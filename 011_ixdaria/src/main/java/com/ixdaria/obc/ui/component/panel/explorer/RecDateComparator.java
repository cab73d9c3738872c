package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes.MAPIMailNode;

import java.util.Comparator;

/**
 * Orders mail nodes by received date, newest first: dates 100 and 200 put 200 first. A pair that
 * is not both MAPIMailNode compares as equal.
 */
class RecDateComparator implements Comparator {
	private final MailFolderNode folderNode;

	RecDateComparator(MailFolderNode folderNode) {
		this.folderNode = folderNode;
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof MAPIMailNode && o2 instanceof MAPIMailNode) {
			Long time1 = new Long(((MAPIMailNode)o1).getRecDate());
			Long time2 = new Long(((MAPIMailNode)o2).getRecDate());
			return time2.compareTo(time1);
		}
		return 0;
	}
}
