package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.backup.Hypervisor;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;

import javax.swing.table.TableColumn;

/**
 * JFileExplorer implementation for VMware Backup Source
 */
public class JVMwareExplorer extends JFileExplorer
{
	/**
	 * Header labels are looked up once, when the class loads. The order Name, Logical Path, Size
	 * must match the column indexes 0 to 2 used by the table cell renderer.
	 */
	protected static String[] columnNames =  {	Messages.messages.getMessage("NAME"),
												Messages.messages.getMessage("LOGICAL_PATH"),
												Messages.messages.getMessage("SIZE")};

	/**
	 * One slot per header, so three entries.
	 */
	protected TableColumn[] columns = new TableColumn[columnNames.length];

	/**
	 * Field initialisers run after super() returns, so this renderer already exists when the
	 * constructor installs it.
	 */
	protected JVMwareExplorer$VMwareExplorerTableCellRenderer tableCellRenderer = new JVMwareExplorer$VMwareExplorerTableCellRenderer(this);

	/**
	 * Creates a new instance of JVMwareExplorer
	 *
	 */
	public JVMwareExplorer(Hypervisor hypervisor, boolean isReadOnly)
	{
		super(isReadOnly);

		// replace the tree explorer with the specific vm ware tree explorer
		jFolderPanel.remove(jFolderTreeExplorer);

		// The old tree explorer is removed from the panel before the field is replaced, so only
		// the VMware tree is laid out in the centre.
		jFolderTreeExplorer = new JVMwareTreeExplorer(hypervisor, isReadOnly);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);

		// replace the table model and its column headers
		fileTableModel = new ColumnTableModel(columnNames);
		jFileTable.setModel(fileTableModel);
		jFileTable.setTableCellRenderer(tableCellRenderer);

		// The listener must be added after the replacement, or it would stay attached to the
		// discarded base tree. The folder panel is hidden, but this tree still feeds the table.
		jFolderTreeExplorer.addTreeListener(new VMwareExplorerListener(this));

		// do not show the folder panel
		jFolderPanel.setVisible(false);
	}
}
