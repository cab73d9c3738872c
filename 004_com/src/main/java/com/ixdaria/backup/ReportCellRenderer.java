package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Renders BaseTreeNode values as labels by column. Every call reuses the shared cellLabel, so a
 * returned component is only valid until the next call.
 */
public class ReportCellRenderer extends TableSorter {
    protected ReportCellRenderer() {
        super();
    }

    public final Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        JComponent component = null;

        // Columns 2 and 3 show start and end times. Other columns, and values that are not nodes,
        // get the blank label.
        if (value instanceof BaseTreeNode) {
            BaseTreeNode parent = (BaseTreeNode) value;
            Font treeFont = (table == null ? FontDefaults.defaultFont : table.getFont());

            if (column == 0) {
                component = createFirstColumnLabel(parent, treeFont, hasFocus);
            } else if (column == 1) {
                component = createSecondColumnLabel(parent, treeFont);
            } else if (column == 2) {
                component = createStartTimeLabel(parent, treeFont);
            } else if (column == 3) {
                component = createEndTimeLabel(parent, treeFont);
            } else if (column == 4) {
                component = createFifthColumnLabel(parent, treeFont);
            }
        }

        // Clearing both text and tooltip stops a reused label from showing the previous cell's
        // content.
        if (component == null) {
            cellLabel.setText("");
            cellLabel.setToolTipText("");
            component = cellLabel;
        }
        return component;
    }

    /**
     * Create the start time label component for this report cell.
     * 
     * @param parent The tree node being represented.
     * @param treeFont The font to use.
     * @return The label component.
     */
    protected final JLabel createStartTimeLabel(BaseTreeNode parent, Font treeFont) {
        String text, toolTip;
        Font font = treeFont != null ? treeFont : FontDefaults.defaultFont;

        text = getStartTimeText(parent);

        cellLabel.setFont(font);
        cellLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        cellLabel.setText(text);

        // Empty text gives no tooltip rather than an empty one.
        toolTip = "".equals(text) ? null : text;

        cellLabel.setToolTipText(toolTip);

        return cellLabel;
    }

    /**
     * Get the start time text for the specified parent.
     * 
     * @param parent The tree node to get the start time for.
     * @return The text value of the start time.
     */
    protected final String getStartTimeText(BaseTreeNode parent) {
        // The time is stored as a decimal long string. A null or unparsable value, or a user
        // object that is not a BackupFile, shows blank; for example, "abc" makes Long.parseLong
        // throw.
        String text;
        Object data = parent.getUserObject();

        if (data == null || !(data instanceof BackupFile)) {
            text = "";
        } else {
            try {
                text = DateFormatter.format(
                        Long.parseLong(((BackupFile) data).getStartTime()));
            } catch (Exception e) {
                text = "";
            }
        }
        return text;
    }

    /**
     * Create the end time label component for this report cell.
     * 
     * @param parent The tree node being represented.
     * @param treeFont The font to use.
     * @return The label component.
     */
    protected final JLabel createEndTimeLabel(BaseTreeNode parent, Font treeFont) {
        String text, toolTip;
        Font font = treeFont != null ? treeFont : FontDefaults.defaultFont;

        text = getEndTimeText(parent);

        cellLabel.setFont(font);
        cellLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        cellLabel.setText(text);

        toolTip = "".equals(text) ? null : text;

        cellLabel.setToolTipText(toolTip);

        return cellLabel;
    }

    /**
     * Get the end time text for the specified parent.
     * 
     * @param parent The tree node to get the end time for.
     * @return The text value of the end time.
     */
    protected final String getEndTimeText(BaseTreeNode parent) {
        // Same rules as the start time: anything missing or unparsable shows blank.
        String text;
        Object data = parent.getUserObject();

        if (data == null || !(data instanceof BackupFile)) {
            text = "";
        } else {
            try {
                text = DateFormatter.format(
                        Long.parseLong(((BackupFile) data).getEndTime()));
            } catch (Exception e) {
                text = "";
            }
        }
        return text;
    }
}
