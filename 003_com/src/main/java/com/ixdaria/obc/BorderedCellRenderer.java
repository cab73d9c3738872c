/*
 * Table cell renderer that reuses one GradientLabel for every cell. Each call sets the value's
 * text, showing null as empty, and picks a border by column before returning the same instance.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class BorderedCellRenderer extends GradientLabel implements TableCellRenderer
{
	protected Color borderColor = ColorUtil.parseColor("B1B1B1");

    EmptyBorder firstRowBorder= new EmptyBorder(0, 1, 0, 0);
    EmptyBorder otherRowBorder= new LeftLineBorder(this, 0, 2, 0, 0);

	public BorderedCellRenderer(int horizontalAlignment)
	{
		setHorizontalAlignment(horizontalAlignment);
	}

	public BorderedCellRenderer()
	{
		this(0);
		
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
		// A null cell value renders as empty text.
		setText(value == null ? "" : value.toString());

		// The choice depends on the column despite the field names: column 0 gets a 1-pixel left
		// inset, and every other column gets a LeftLineBorder.
		if(col == 0) setBorder(firstRowBorder);
		else setBorder(otherRowBorder);
        
		return this;
	}
}
