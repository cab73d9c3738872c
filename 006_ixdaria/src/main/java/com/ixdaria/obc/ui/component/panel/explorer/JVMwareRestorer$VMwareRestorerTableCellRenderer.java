package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.obc.ui.UiStyle;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Renderer to display the selected file values
 */
public class JVMwareRestorer$VMwareRestorerTableCellRenderer extends JFileRestorer.FileRestorerTableCellRenderer
{
	protected JVMwareRestorer$VMwareRestorerTableCellRenderer()
	{

	}

	/**
	 * Find and return the appropriate renderer, according to the column.  Otherwise, return "" string
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Values that are not ExplorerTreeNode, and columns past 3, get the blank label below.
		JComponent cellComponent = null;

		if (value instanceof ExplorerTreeNode)
		{
			ExplorerTreeNode cellNode = (ExplorerTreeNode)value;

			// Falls back to the UI default font when no table is given.
			Font fondToUse = (table == null ? UiStyle.defaultFont : table.getFont());

			switch (column)
			{
				case 0:
				{
					// the first column will be handled by the default renderer
					cellComponent = renderTreeCell(cellNode, fondToUse, hasFocus);
					break;
				}
				case 1:
				{
					// the second column is a text label
					cellComponent = renderTextLabel(fondToUse, getNodeDetail(cellNode));
					break;
				}
				case 2:
				{
					cellComponent = renderSizeCell(cellNode, fondToUse);
					break;
				}
				case 3:
				{
					// Column 3 matches the DATE_MODIFIED header.
					cellComponent = renderDateCell(cellNode, fondToUse);
					break;
				}
				default:
				{
					// return the default "" description
				}
			}
		}

		// if no cell component has been set, then return the "" label
		if (cellComponent == null)
		{
			// Both text and tooltip are reset because the same label is reused for every cell.
			jTextOnlyLabel.setText("");
			jTextOnlyLabel.setToolTipText("");
			cellComponent = jTextOnlyLabel;
		}

		return cellComponent;
	}

	//- inner renderers for each cell...................................................................................

	/**
	 * Format string value for the cell.  An empty value gets no tooltip.
	 */
	protected JLabel renderTextLabel(Font fondToUse, String cellString)
	{
		fondToUse = (fondToUse == null ? UiStyle.defaultFont : fondToUse);

		jTextOnlyLabel.setFont(fondToUse);
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jTextOnlyLabel.setText(cellString);
		// A null or empty string gives no tooltip.
		jTextOnlyLabel.setToolTipText("".equals(cellString) ? null : cellString);

		return jTextOnlyLabel;
	}

	/**
	 * Return the node detail, which is the logical path of the backup file
	 */
	protected String getNodeDetail(ExplorerTreeNode cellNode)
	{
		String nodeDetail = "";

		// cellNode must not be null. A user object that is not a BackupFile gives "".
		Object userNode = cellNode.getUserObject();
		if (userNode != null && userNode instanceof BackupFile)
		{
			BackupFile cellVirtualMachine = (BackupFile)userNode;
			nodeDetail = cellVirtualMachine.getLogicalPath();
		}

		return nodeDetail;
	}
}
