/*
 * Orders FileNodes by name using case-sensitive String order. Any pair that are not both FileNodes
 * compare as equal.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.Comparator;

class NodeNameComparator2 implements Comparator
{
	private final SortedRowTableModel model;
	
	NodeNameComparator2(SortedRowTableModel model)
	{
		this.model = model;
	}
	
	public int compare(Object o1, Object o2)
	{
		if(o1 instanceof FileNode && o2 instanceof FileNode)
			return ((FileNode) o1).getName().compareTo(((FileNode)o2).getName());
		else
			return 0;
	}
}
