/*
 * Restore panel for Windows Server 2008 backups. After the base panel is built, it swaps in its
 * own tree restorer and a three-column table. It also offers a static helper that turns the paths
 * selected in the file tree explorer into BackupSetVersion entries.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.backup.BackupSetVersion;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Vector;

public class JWinServer2008Restorer extends JFileRestorer
{
    /**
     * The header order fixes the column indexes used for the widths below. JWinServer2008Decrypter
     * also uses this array for its own table.
     */
    protected static String[] columnNames =  { Messages.messages.getMessage("NAME"),
                                               Messages.messages.getMessage("SIZE"),
                                               Messages.messages.getMessage("CREATION_TIME")
                                             };

	/**
	 * Creates an instance of JWinServer2008Restorer.
	 */
	public JWinServer2008Restorer()
	{
		super();

		// This must follow super(), because it removes and replaces the tree and the table model
		// that the base constructor set up.
		initComponents();
	}

    /**
     * Initialize the tree's model, column renderer, column width, and explorer listener.
     *
     */
	private void initComponents()
	{
		// replace the tree explorer with the specific file server tree explorer
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JWinServer2008TreeRestorer();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		// replace the table model and its column headers
		fileTableModel = new ColumnTableModel(columnNames);
		jFileTable.setModel(fileTableModel);
		jFileTable.setTableCellRenderer(new JFileRestorer.FileRestorerTableCellRenderer());
        // Widths follow the columnNames order: 180 for the name, 50 for the size and 150 for the
        // creation time.
        jFileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
        jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        jFileTable.getColumnModel().getColumn(2).setPreferredWidth(150);

		jFolderTreeExplorer.addTreeListener(treeListener);
	}

	/**
	 * The selection is read through a static call on JFileTreeExplorer, not from this panel's
	 * tree. Each file becomes one BackupSetVersion holding its path and display name, and a null
	 * or empty selection gives an empty array.
	 */
	public static  BackupSetVersion[] listSelectedFiles()
	{
		File[] files = IconFactory.toFiles(JFileTreeExplorer.getSelectedPaths());

        Vector _Selected_Files = new Vector();

        if (files != null && files.length > 0)
        {
            for (int i = 0; i < files.length; i++)
            {
				_Selected_Files.add(new BackupSetVersion(files[i].getPath(), IconFactory.getDisplayName(files[i])));
            }
        }
        return (BackupSetVersion[]) _Selected_Files.toArray(new BackupSetVersion[0]);
	}
}
