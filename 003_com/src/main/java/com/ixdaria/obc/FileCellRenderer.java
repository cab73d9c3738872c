/*
 * Renders table rows backed by LotusTreeNode values. Column 0 goes to the inherited
 * configureRenderer, and column 1 shows the file's user description with a matching tooltip. Every
 * other value or column gets the shared textRenderer with its text and tooltip cleared.
 * textRenderer is reused across cells, so each path sets its text before returning it.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusFile;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class FileCellRenderer extends FileExplorerTableCellRenderer {

    protected FileCellRenderer() {
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JComponent ret = null;

        if (value instanceof LotusTreeNode) {
            LotusTreeNode node = (LotusTreeNode) value;
            // Without a table the default dialog font is used.
            Font f = table == null ? DialogResources.defaultFont : table.getFont();
            if (column == 0)
                ret = configureRenderer(node, f, hasFocus);
            else if (column == 1)
                ret = getDescriptionLabel(node, f);
        }

        // The shared renderer may still hold the last cell's text, so it is blanked before reuse.
        if (ret == null) {
            textRenderer.setText("");
            textRenderer.setToolTipText("");
            ret = textRenderer;
        }

        return ret;
    }

    protected final JLabel getDescriptionLabel(LotusTreeNode node, Font font) {
        Font f = font == null ? DialogResources.defaultFont : font;
        String str = getDescription(node);
        textRenderer.setFont(f);
        textRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        textRenderer.setText(str);
        // An empty description becomes a null tooltip, which removes the tooltip instead of
        // showing an empty one.
        if ("".equals(str))
            str = null;
        textRenderer.setToolTipText(str);
        return textRenderer;
    }

    /**
     * Returns "" for a null node, a user object that is not a LotusFile, or the description
     * "DEFAULT". Otherwise it returns getUserDescription unchanged.
     */
    protected final String getDescription(LotusTreeNode node) {
        String str = "";
        if (node != null) {
            Object o = node.getUserObject();
            if (o instanceof LotusFile) {
                LotusFile file = (LotusFile) o;
                str = file.getUserDescription();
                // "DEFAULT" is shown as no description
                if ("DEFAULT".equals(str))
                    str = "";
            }
        }
        return str;
    }
}
