/*
 * Shows a Vector of row objects in a read-only Swing table with fixed column headers. A missing
 * column array or row vector counts as zero columns or zero rows.
 */
package com.ixdaria.obc;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class VectorTableModel extends AbstractTableModel
{
	protected Vector rows = null;
	protected String[] columnNames;

	public VectorTableModel(String[] columnNames)
	{
		this.columnNames = columnNames;
	}

	public final int getColumnCount ()
	{
		return this.columnNames == null ? 0 : this.columnNames.length;
	}

	public final int getRowCount()
	{
		return this.rows == null ? 0 : this.rows.size();
	}

	public final String getColumnName(int col)
	{
		if (col < getColumnCount())
			return this.columnNames[col];
		else
			return "";
	}

	public final Object getValueAt(int row, int col)
	{
		// Returns the row element itself for any column, so the same object fills every cell of
		// its row; a row past the end gives "".
		if (row < getRowCount())
			return this.rows.get(row);
		else
			return "";
	}

  public void setRows(Vector rows)
  {
    // Keeps the caller's Vector reference and tells listeners that all data changed.
    this.rows = rows;
    fireTableDataChanged();
  }

  public final Class getColumnClass(int c)
  {
    // With no rows, getValueAt gives "", so the column class is String; otherwise it is the class
    // of the first row's element.
    return this.getValueAt(0, c).getClass();
  }

  public final boolean isCellEditable(int row, int col)
  {
  	return false;
  }
  
  public final void setValueAt(Object value, int row, int col)
  {
  } 
}
