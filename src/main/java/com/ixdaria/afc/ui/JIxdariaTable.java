package com.ixdaria.afc.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The table of the client's windows; one renderer draws all its cells.
 */
public class JIxdariaTable extends JTable
{
	public void setCellRenderer(TableCellRenderer renderer)
	{
		setDefaultRenderer(Object.class, renderer);
	}

	public void setTableCellRenderer(TableCellRenderer renderer)
	{
		setCellRenderer(renderer);
	}
}
