package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;

import java.util.Collections;
import java.util.Vector;

public class SortedTableModel extends ColumnTableModel
{
	/**
	 * SortedTableModel
	 *
	 * @param columnNames
	 */
	public SortedTableModel( String[] columnNames )
	{
		super( columnNames );
	} /* End of SortedTableModel() */


	/**
	 * setRows()
	 *
	 * @param dataVector
	 */
	public void setRows( Vector dataVector )
	{
		// Sorts the caller's vector in place, by modified text, before storing it.
		Collections.sort( dataVector, new NodeNameComparator( this ) );
		super.setRows( dataVector );
	} /* End of setRows() */
} /* End of SortedTableModel */
