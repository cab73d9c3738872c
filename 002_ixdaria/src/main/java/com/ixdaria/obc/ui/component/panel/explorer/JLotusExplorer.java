package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Dialog;

import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.obc.ui.Messages;

public class JLotusExplorer extends JFileExplorer
{
	public JLotusExplorer(Dialog owner, boolean includeFiles)
	{
		super(includeFiles);
		// The default folder tree is swapped for the Lotus one in the same "Center" slot. The
		// selection listener is attached to the new tree.
		this.jFolderPanel.remove(this.jFolderTreeExplorer);
		this.jFolderTreeExplorer = new JLotusTreeExplorer(owner, includeFiles);
		this.jFolderPanel.add(this.jFolderTreeExplorer, "Center");

		// This is a two-column table: file name and title.
		this.fileTableModel = new ColumnTableModel(columnNames2);
		this.jFileTable.setModel(this.fileTableModel);

		this.jFileTable.setCellRenderer(new JLotusExplorer$LotusExplorerTableCellRenderer());

		this.jFolderTreeExplorer.setSelectionListener(new LotusExplorerCallback(this));
	}

	/**
	 * The column names are read from the message bundle once, when the class loads.
	 */
	protected static String[] columnNames2 = { Messages.bundle.getMessage("FILENAME"), Messages.bundle.getMessage("TITLE") };
}
