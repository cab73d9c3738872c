/*
 * Table model that sorts the given rows with a NodeNameComparator before storing them. Because the
 * sort is in place, the caller's vector is reordered too.
 */
package com.ixdaria.obc;

import java.util.Collections;
import java.util.Vector;

public class SortedVectorTableModel extends VectorTableModel
{
	public SortedVectorTableModel(String[] columnNames)	{ super(columnNames); }
	
	public final void setRows(Vector rows)
	{
		Collections.sort(rows, new NodeNameComparator(this));
		super.setRows(rows);
	}
}
