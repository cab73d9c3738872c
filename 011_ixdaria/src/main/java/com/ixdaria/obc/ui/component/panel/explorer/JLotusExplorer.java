/*
 * Reuses the file explorer layout for Lotus data. The constructor swaps the folder tree for a
 * JLotusTreeExplorer bound to the given dialog. It installs a table model with file name and title
 * columns and a Lotus cell renderer, then attaches a selection listener.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.FileTableModel;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;

public class JLotusExplorer extends JFileExplorer
{
	protected static String columnNames2[] = {Messages.resources.getMessage("FILENAME"), Messages.resources.getMessage("TITLE")};

	public JLotusExplorer(final Dialog dl)
	{
		super();
		
		// The old tree is removed before the new one is added, so the panel center holds a single
		// tree.
		jFolderPanel.remove(jFolderTreeExplorer);
		jFolderTreeExplorer = new JLotusTreeExplorer(dl);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		// initiate the Explorer table model
		fileTableModel = new FileTableModel(columnNames2);
		jFileTable.setModel(fileTableModel);
		
		jFileTable.setDefaultCellRenderer(new JLotusExplorer$LotusExplorerTableCellRenderer());
		
		// This runs after the swap, so the listener attaches to the Lotus tree.
		jFolderTreeExplorer.addExplorerListener(new LotusExplorerListener(this));     // add explorer listener for tree node / tree path selection
	}
}
