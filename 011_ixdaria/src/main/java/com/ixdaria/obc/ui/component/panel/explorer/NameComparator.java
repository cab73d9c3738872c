package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes.MAPINode;

import java.util.Comparator;

/**
 * Orders MAPI nodes alphabetically by the owning folder's display label, ignoring case. A pair
 * that is not both MAPINode compares as equal.
 */
class NameComparator implements Comparator {
	private final MailFolderNode folderNode;

	NameComparator(MailFolderNode folderNode) {
		this.folderNode = folderNode;
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof MAPINode && o2 instanceof MAPINode) {
			return folderNode.getNodeLabel((MAPINode)o1).compareToIgnoreCase(
				folderNode.getNodeLabel((MAPINode)o2));
		}
		return 0;
	}
}
