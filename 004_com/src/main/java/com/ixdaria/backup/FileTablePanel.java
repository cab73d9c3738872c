/*
 * Turns the inherited restore panel into a five-column file table. It replaces the inherited tree
 * view with an ExpandingTreeView that hosts the table's scroll pane, then installs a column model
 * and a row renderer.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;

public class FileTablePanel extends RestoreFilterPanel
{
    /**
     * The labels are resolved once, at class initialization, and shared by every instance.
     */
    protected static String[] columnNames = {UIResources.UI.getString( "NAME"),
                                             UIResources.UI.getString( "SIZE"),
                                             UIResources.UI.getString( "TOTAL_SIZE"),
                                             UIResources.UI.getString( "USED"),
                                             UIResources.UI.getString( "CREATION_TIME")};
    
    public FileTablePanel()
    {
        super();
        
        initTable();
    }
    
    private final void initTable()
    {
        // The old view is removed from mainPanel before the replacement is added to the centre, so
        // only one view occupies that position.
        mainPanel.remove( treeView);
        treeView = new ExpandingTreeView();
        treeView.setBorder( null);
        mainPanel.add( treeView, BorderLayout.CENTER);
        tableModel = new ColumnTableModel( columnNames);
        table.setModel( tableModel);
        table.setRowRenderer( new ReportCellRenderer());
        // Column indexes follow the order of columnNames: name is widest at 180, the three size
        // columns get 50 each, and creation time gets 150.
        table.getColumnModel().getColumn( 0).setPreferredWidth( 180);
        table.getColumnModel().getColumn( 1).setPreferredWidth( 50);
        table.getColumnModel().getColumn( 2).setPreferredWidth( 50);
        table.getColumnModel().getColumn( 3).setPreferredWidth( 50);
        table.getColumnModel().getColumn( 4).setPreferredWidth( 150);
        treeView.setView( tableScrollPane);
    }
}
