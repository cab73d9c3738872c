package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Vector;

/**
 * The class JWinServer2008Restorer provides a file restorer for Windows 2008 whose folder tree is a JWinServer2008TreeRestorer.
 */
public class JWinServer2008Restorer extends JFileRestorer
{
	/**
	 * Name, size and creation time, localized once when the class loads. The widths set below
	 * index exactly these three columns.
	 */
	protected static String[] columnNames = {Messages.messages.getMessage("NAME"), Messages.messages.getMessage("SIZE"),
			Messages.messages.getMessage("CREATION_TIME")};

	public JWinServer2008Restorer()
	{
		setupComponents();
	}

	private void setupComponents()
	{
		// The tree the superclass built is replaced. The listener is added to the new tree so the
		// panel keeps receiving its events.
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JWinServer2008TreeRestorer();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		fileTableModel = new ColumnTableModel(columnNames);
		jFileTable.setModel(fileTableModel);
		jFileTable.setCellRenderer(new JFileRestorer.FileRestorerTableCellRenderer());
		jFileTable.getColumnModel().getColumn(0).setPreferredWidth(180);
		jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
		jFileTable.getColumnModel().getColumn(2).setPreferredWidth(150);

		//register the tree listener on the new jFolderTreeExplorer
		jFolderTreeExplorer.addTreeListener(treeListener);
	}

	/**
	 * Returns the drive roots as the targets of restoration.
	 */
	public static BackupEvent[] getRestoreEntries()
	{
		// Returns an empty array, never null, when there are no drive roots. Each entry pairs a
		// root path with its display name.
		File[] driveRoots = IconFactory.filterRoots(JFileTreeExplorer.listDriveRoots());

		Vector vctEntries = new Vector();

		// create the drive roots directly
		if (driveRoots != null && driveRoots.length > 0)
		{
			for (int i = 0; i < driveRoots.length; i++)
			{
				vctEntries.add(new BackupEvent(driveRoots[i].getPath(), IconFactory.getDisplayName(driveRoots[i])));
			}
		}
		return (BackupEvent[]) vctEntries.toArray(new BackupEvent[0]);
	}

}
