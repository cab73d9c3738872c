/*
 * Reuses an item browser panel but swaps its folder tree for a LotusFolderPanel. It gives the
 * table a two-column file name and title model with a file cell renderer, and sends tree node
 * events back through a TreeCallbackAdapter.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class ExplorerDialog
    extends ItemBrowserPanel
{
    protected static String[] columnNames2 = { UIRes.res.getMessage("FILENAME"), UIRes.res.getMessage("TITLE") };

    public ExplorerDialog(Dialog dialog)
    {
        // The old tree is taken out first so that only the new one stays in the left panel.
        this.leftPanel.remove(this.folderTree);
        this.folderTree = new LotusFolderPanel(dialog);
        this.leftPanel.add(this.folderTree, BorderLayout.CENTER);

        this.tableModel = new VectorTableModel(ExplorerDialog.columnNames2);
        this.table.setModel(this.tableModel);

        this.table.setDataCellRenderer(new FileCellRenderer());
        this.folderTree.addNodeListener(new TreeCallbackAdapter(this));
    }
}
