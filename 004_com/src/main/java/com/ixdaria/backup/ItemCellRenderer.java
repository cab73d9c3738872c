package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * <p>Description: Tree table cell renderer that displays the value of
 * each cell in the tree table.</p>
 */
public class ItemCellRenderer extends TableSorter implements TableCellRenderer
{
    /**
     * Constructor
     */
    protected ItemCellRenderer()
    {
        super();
    }

    /**
     * Return the component to use in the tree table cell
     *
     * @param table JTable JTable that is asking the renderer to draw. can be null
     * @param value Object value of the cell to be rendered. can be null
     * @param isSelected boolean true if the cell is to be rendered with the selection highlighted; otherwise false
     * @param hasFocus boolean true if the cell has the focus
     * @param row int is the row index of the cell being drawn
     * @param column int is the column index of the cell being drawn
     * @return Component Component that draws the cell value
     */
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        JComponent returnValue = null;
        // Columns 0 to 3 map to the node, text, status and info labels; any other column, or a
        // value that is not a node, falls through to a blank label.
        if (value instanceof BaseTreeNode)
        {
            // A null table is allowed; the default font is used then.
            Font font = table == null ? FontDefaults.DEFAULT_FONT : table.getFont();
            if (column == 0)
            {
                returnValue = createNodeLabel((BaseTreeNode)value, font, hasFocus);
            }
            else if (column == 1)
            {
                returnValue = createTextLabel((BaseTreeNode)value, font);
            }
            else if (column == 2)
            {
                returnValue = createStatusLabel((BaseTreeNode)value, font);
            }
            else if (column == 3)
            {
                returnValue = createInfoLabel((BaseTreeNode)value, font);
            }
        }
        if (returnValue == null)
        {
            // The label is shared, so its text and tooltip are cleared here to avoid showing stale
            // values.
            label.setText("");
            label.setToolTipText("");
            returnValue = label;
        }
        return returnValue;
    }

    /**
     * Create a text label with the display text of the cell's value
     *
     * @param node BaseTreeNode Node which value to be formated
     * @param font Font
     * @return JLabel
     */
    protected final JLabel createTextLabel(BaseTreeNode node, Font font)
    {
        Font fontToUse = font == null ? FontDefaults.DEFAULT_FONT : font;
        String text = "";
        Object o = node.getUserObject();
        if (o instanceof BackupFile)
        {
            text = ((BackupFile)o).getDisplayText();
        }
        label.setFont(fontToUse);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(text);
        // An empty tooltip is turned into null, which in Swing removes the tooltip entirely.
        if ("".equals(text))
        {
            text = null;
        }
        label.setToolTipText(text);
        return label;
    }
}
