package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class AlignedTableCellRenderer extends BaseLabel implements TableCellRenderer
{
	protected Color borderColor = ColorUtil.fromHex("B1B1B1");
	
	EmptyBorder firstRowBorder = new EmptyBorder(0, 1, 0, 0);
	EmptyBorder otherRowBorder = new ColumnSeparatorBorder(this, 0, 2, 0, 0);

	public AlignedTableCellRenderer(int horizontalAlignment)
	{
		this.setHorizontalAlignment(horizontalAlignment);
	}

	public AlignedTableCellRenderer()
	{
		// 0 is SwingConstants.CENTER.
		this(0);
	}
	
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// A null cell value is shown as empty text. The same label instance is restyled and returned for
		// every cell.
		setText(value == null ? "" : value.toString());

		if(column == 0)
		{
			setBorder(firstRowBorder);
		}
		else
		{
			setBorder(otherRowBorder);
		}

		return this;
	}
}
