package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Color;
import java.awt.Font;

public class JLotusTreeExplorer$LotusExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
{
    protected JLotusTreeExplorer$LotusExplorerTreeCellRenderer()
    {
    }

    /**
     * cell renderer changes
     * @param node ExplorerNode2
     * @param rowFont Font
     * @param filterDisabled boolean
     * @return ExplorerTreeCellRenderer
     */
    protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font rowFont, boolean filterDisabled)
    {
        super.updateCell(node, rowFont, filterDisabled);

        // Nodes holding a LotusPathFile are drawn in red and all others in black. The colour is
        // set on every call because the same label is reused for each row.
        if (node != null && (node.getUserObject() instanceof LotusPathFile))
        {
            jTextLabel.setForeground(Color.RED);
        }
        else
        {
            jTextLabel.setForeground(Color.BLACK);
        }

        return this;
    }

}
