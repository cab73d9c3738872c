/*
 * Table cell renderer that returns itself for every cell after setting the text from the cell
 * value and choosing a border by column: a 1-pixel empty left inset for column 0 and a
 * LeftLineBorder for the rest.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class RowBorderCellRenderer
extends GradientLabel
implements TableCellRenderer
{
    protected Color gridColor = ColorUtil.parseColor("B1B1B1");
    EmptyBorder firstRowBorder = new EmptyBorder(0, 1, 0, 0);
    EmptyBorder otherRowBorder = new LeftLineBorder(this, 0, 2, 0, 0);

    public RowBorderCellRenderer(int alignment)
    {
        setHorizontalAlignment(alignment);
    }

    public RowBorderCellRenderer()
    {
        // 0 equals SwingConstants.CENTER, so the no-argument renderer centers its text.
        this(0);
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
    {
        setText(value.toString());
        if (vColIndex == 0)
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
