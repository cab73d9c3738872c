package com.ixdaria.afc.ui.table;

/**
 * The table model of named columns whose rows are objects under the name these callers use;
 * see ColumnTableModel.
 */
public class RowTableModel extends ColumnTableModel
{
	public RowTableModel(String[] columnNames)
	{
		super(columnNames);
	}
}
