package com.ixdaria.afc.ui.table;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model of named columns whose rows are objects, one per row; every cell of a row holds
 * the row's object, and the table's renderer shows the part of it that belongs in the column.
 */
public class ColumnTableModel extends AbstractTableModel
{
	private String[] columnNames;

	private Vector rows = new Vector();

	public ColumnTableModel(String[] columnNames)
	{
		this.columnNames = columnNames;
	}

	/** Shows the rows in place of the current ones. */
	public void setRows(Vector rows)
	{
		this.rows = rows;
		fireTableDataChanged();
	}

	public void setData(Vector rows)
	{
		setRows(rows);
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Object getValueAt(int row, int column)
	{
		return rows.get(row);
	}
}
