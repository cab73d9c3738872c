/*
 * Table model that sorts each incoming row vector by node name before storing it.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;

import java.util.Collections;
import java.util.Vector;

public class SortedRowTableModel extends ColumnTableModel
{
	public SortedRowTableModel(String[] columnNames) { super(columnNames); }

	public void setRows(Vector vector)
	{
		// The caller's vector is sorted in place.
		Collections.sort(vector, new NodeNameComparator2(this));
		super.setRows(vector);
	}
}
