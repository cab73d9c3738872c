package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;

import java.awt.BorderLayout;

/**
 * A JFileDecrypter whose folder tree is replaced with a JWinServer2008TreeDecrypter.
 */
public class JWinServer2008Decrypter extends JFileDecrypter {
	public JWinServer2008Decrypter(boolean sortTree) {
		super(sortTree);

		//replace the folder tree with a Windows 2008 kind of backup tree
		replaceFolderTree();
	}

	/**
	 * The three-column model and widths are shared with JWinServer2008Restorer; column indices 0
	 * to 2 assume exactly those columns. The tree listener is added to the new tree so tree events
	 * still reach the panel.
	 */
	protected void replaceFolderTree() {
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JWinServer2008TreeDecrypter();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		fileTableModel = new ColumnTableModel(JWinServer2008Restorer.columnNames);
		jFileTable.setModel(fileTableModel);
		jFileTable.setCellRenderer(new JFileRestorer.FileRestorerTableCellRenderer());
		jFileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
		jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
		jFileTable.getColumnModel().getColumn(2).setPreferredWidth(150);

		//register the tree listener on the new jFolderTreeExplorer
		jFolderTreeExplorer.addTreeListener(treeListener);
	}
}
