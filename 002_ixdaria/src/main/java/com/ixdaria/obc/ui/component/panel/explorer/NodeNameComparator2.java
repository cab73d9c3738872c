/*
 * Orders explorer rows by each BackupItemNode's sort key, treating any pair that is not two
 * BackupItemNodes as equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.Comparator;

class NodeNameComparator2 implements Comparator
{
	private final SortableTableModel sortableTableModel;

	NodeNameComparator2 (SortableTableModel a)
	{
		sortableTableModel = a;
	}

	/** Implements abstract method of Comparator **/

	public int compare(Object aObj1, Object aObj2)
	{
		BackupItemNode a = null;
		BackupItemNode b = null;
		
		if (!(aObj1 instanceof BackupItemNode && aObj2 instanceof BackupItemNode))
			return 0;
		
		a = (BackupItemNode) aObj1;
		b = (BackupItemNode) aObj2;
		
		// Uses the natural compareTo order of the two keys.
		return a.getSortKey().compareTo(b.getSortKey());
	}
}
