/*
 * Shows a two-column file name and title table inside a dialog. The base scroll pane is swapped
 * for a dialog-bound one, then a sorting model, renderer and table listener are installed.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class FileTitleTablePanel extends BaseTablePanel
{
    protected static String[] columnNames = {Messages.bundle.getString("FILENAME"),
    Messages.bundle.getString("TITLE")};

    public FileTitleTablePanel(Dialog w)
    {
        super();
        // The old pane is removed first so the CENTER slot holds only the new one.
        tableContainer.remove(scrollPane);

        scrollPane = new DialogTableScrollPane(w);

        tableContainer.add(scrollPane, BorderLayout.CENTER);

        tableModel = new SortingTableModel(columnNames);
        table.setModel(tableModel);

        FileTitleCellRenderer rr = new FileTitleCellRenderer();
        table.setRenderer(rr);

        scrollPane.setTableListener(new FileTitleTableListener(this));
    }
}
