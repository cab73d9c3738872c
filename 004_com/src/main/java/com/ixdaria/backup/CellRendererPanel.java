/*
 * Base renderer that reuses one panel for every table cell: each call first hands the table font
 * to the subclass, then picks the background and text colour by selection state and the border by
 * column, and returns the panel itself. Subclasses supply setTextColor and applyTableFont to push
 * these values into their own child components.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public abstract class CellRendererPanel
    extends JPanel
    implements TableCellRenderer {

    protected Color gridColor = ColorUtil.fromHex("CECECE");

    protected Color foreground = Color.black;
    protected Color selectedForeground = Color.white;
    protected Color background = Color.white;
    protected Color selectedBackground = ColorUtil.fromHex("0C4A7E");

    protected EmptyBorder firstColumnBorder =
        new EmptyBorder(0, 1, 0, 1);
    protected EmptyBorder cellBorder =
        new LeftLineBorder2(this, 0, 2, 0, 1);

    public CellRendererPanel() {
		try {
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void initComponents() {
	}

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) {

        // The font is applied on every call because the same panel instance paints cells of any
        // table that uses this renderer.
        applyTableFont(table.getFont());

        if (isSelected) {
            setBackground(selectedBackground);
            setTextColor(selectedForeground);
        }
        else {
            setBackground(background);
            setTextColor(foreground);
        }


        // Only column 0 gets the plain empty border; every later column gets cellBorder, which is
        // built with a reference to this panel.
        if (column == 0) {
            setBorder(firstColumnBorder);
        }
        else {
            setBorder(cellBorder);
        }

        // Returning the shared instance is why both branches above always set colours and border,
        // so no value carries over from the previous cell.
        return this;
    }

    protected abstract void setTextColor(Color c);

    protected abstract void applyTableFont(Font f);

}
