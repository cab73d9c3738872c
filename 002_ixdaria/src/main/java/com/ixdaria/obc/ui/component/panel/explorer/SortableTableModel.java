/*
 * Column table model that sorts rows by node sort key before storing them.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;

import java.util.Collections;
import java.util.Vector;

public class SortableTableModel extends ColumnTableModel
{
	public SortableTableModel(String[] aColumnName)
	{
		super(aColumnName);
	}
	
	public void setRows(Vector aVector)
	{
		// Sorts the caller's vector in place.
		Collections.sort(aVector, new NodeNameComparator2(this));
		super.setRows(aVector);
	}
}
