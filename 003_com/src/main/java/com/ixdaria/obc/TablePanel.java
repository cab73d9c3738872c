/*
 * Shows the list panel's rows as a table; the constructor builds it through rebuildTable, which
 * can be called again to replace it.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

/** 
 * Panel that shows its list as a table.
 */ 

public class TablePanel extends BaseListPanel
{
	public TablePanel()
	{
		rebuildTable();
	}
	
	protected final void rebuildTable()
	{
		// The old scroll pane is removed before the new one is added, so repeated rebuilds never
		// stack views in the content panel.
		contentPanel.remove( tableView );
		tableView= new TableScrollPane();
		tableView.setBorder( null );
		contentPanel.add( tableView, BorderLayout.CENTER );				
		
		tableModel= new ListTableModel (TableColumns.DEFAULT_COLUMNS);
		table.setModel( tableModel );
		table.setRenderer( new BackupSetCellRenderer() );
		// Widths are set for the first five columns, so DEFAULT_COLUMNS must hold at least five.
		table.getColumnModel().getColumn( 0 ).setPreferredWidth( 180 );
		table.getColumnModel().getColumn( 1 ).setPreferredWidth( 50 );
		table.getColumnModel().getColumn( 2 ).setPreferredWidth( 50 );
		table.getColumnModel().getColumn( 3 ).setPreferredWidth( 50 );
		table.getColumnModel().getColumn( 4 ).setPreferredWidth( 150 );		
		
		tableView.setView( tableHolder );				
	}
}
