package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;

/**
 * JFileRestorer implementation for VMware Backup Source
 *
 */
public class JVMwareRestorer extends JFileRestorer
{
	/**
	 * Four headers. The restorer renderer maps indexes 0 to 3 to name, logical path, size and date
	 * in this order.
	 */
	protected static String[] columnNames =  {	Messages.messages.getMessage("NAME"),
												Messages.messages.getMessage("LOGICAL_PATH"),
												Messages.messages.getMessage("SIZE"),
												Messages.messages.getMessage("DATE_MODIFIED")};

	/**
	 * Creates a new instance of JVMwareRestorer
	 */
	public JVMwareRestorer()
	{
		super();
		initComponents();
	}

	private void initComponents()
	{
		// replace the tree explorer with the specific vm ware tree explorer
		jFolderPanel.remove(jFolderTreeExplorer);

		// The base tree explorer is taken out of the panel before this one is added, so only one
		// tree sits in the centre.
		jFolderTreeExplorer = new JVMwareTreeRestorer();
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		// replace the table model and its column headers
		fileTableModel = new ColumnTableModel(columnNames);
		jFileTable.setModel(fileTableModel);
		// add the VM cell renderer
		jFileTable.setTableCellRenderer(new JVMwareRestorer$VMwareRestorerTableCellRenderer());

		// The shared tree listener is attached to the new tree, not to the removed one.
		jFolderTreeExplorer.addTreeListener(treeListener);
	}
}
