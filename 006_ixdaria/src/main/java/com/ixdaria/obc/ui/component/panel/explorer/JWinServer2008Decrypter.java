package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;

import java.awt.BorderLayout;

public class JWinServer2008Decrypter extends JFileDecrypter
{
	public JWinServer2008Decrypter(boolean showFiltered)
	{
		super(showFiltered);
		initComponents();
	}

    /**
     * Initialize the tree's model, column renderer, column width, and explorer listener.
     *
     */
	protected void initComponents()
	{
		// replace the tree explorer with the specific file server tree explorer
		jFolderPanel.remove(jFolderTreeExplorer);
		// The base tree is removed before the replacement is added, so the panel keeps a single
		// tree.
		jFolderTreeExplorer = new JWinServer2008TreeDecrypter();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		// replace the table model and its column headers
		fileTableModel = new ColumnTableModel(JWinServer2008Restorer.columnNames);
		jFileTable.setModel(fileTableModel);
		jFileTable.setTableCellRenderer(new JFileRestorer.FileRestorerTableCellRenderer());

        // Widths are set after the model is replaced, because a table that builds its columns from
        // the model discards earlier widths. Indexes 0 to 2 require the three headers.
        jFileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
        jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        jFileTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		// The listener goes on the new tree, not on the removed base tree.
		jFolderTreeExplorer.addTreeListener(treeListener);
	}
}
