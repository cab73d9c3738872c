package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.backup.Vm;
import com.ixdaria.obc.ui.UiStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Renderer to display the selected file values
 *
 */
public class JVMwareExplorer$VMwareExplorerTableCellRenderer extends JFileExplorer$FileExplorerTableCellRenderer
{
	private final JVMwareExplorer explorer;
	/**
	 * Keeps the owning explorer so background node loaders can be started against it.
	 */
	protected JVMwareExplorer$VMwareExplorerTableCellRenderer(JVMwareExplorer explorer)
	{
		this.explorer = explorer;
	}

	/**
	 * Find and return the appropriate renderer, according to the column.  Otherwise, return "" string
	 *
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Any value that is not an ExplorerTreeNode, or any column past 2, falls through to the
		// shared blank label below.
		JComponent cellComponent = null;

		if (value instanceof ExplorerTreeNode)
		{
			ExplorerTreeNode cellNode = (ExplorerTreeNode)value;

			// With no table, the UI default font is used.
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
					// A size loader thread starts only when beginLoad() returns true. The cell is
					// still rendered now, with whatever size the node holds at this moment.
					if (value instanceof BaseExplorerNode )
					{
						BaseExplorerNode cellPolicyNode = (BaseExplorerNode) value;

						// start loading the node in the background if required
						if (cellPolicyNode.beginLoad())
						{
							(new VMNodeLoader(explorer, cellPolicyNode, row, column)).start();
						}
					}

					cellComponent = renderSizeCell(cellNode, fondToUse);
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
			// The label instance is shared by every cell, so both text and tooltip are cleared.
			// Otherwise the previous cell's values would show.
			jTextOnlyLabel.setText("");
			jTextOnlyLabel.setToolTipText("");
			cellComponent = jTextOnlyLabel;
		}

		return cellComponent;
	}

	//- inner renderers for each cell...................................................................................

	/**
	 * Format an exploer tree cell to be displayed in a jtable.
	 *
	 */
	protected ExplorerTreeCellRenderer renderTreeCell(ExplorerTreeNode cellNode, Font fondToUse, boolean isSelected)
	{
		// The superclass sets up the tree label first. Only the text colour is overridden here.
		super.renderTreeCell(cellNode, fondToUse, isSelected);

		// check the tree node to see whether it is a placeholder or named node - if it is, then set the foreground
		// to red, else, set is back to black
		Object userNode = (cellNode == null ? null : cellNode.getUserObject());
		if (userNode != null && (userNode instanceof PlaceholderNode || userNode instanceof NamedNode))
		{
			// The renderer is reused across cells, so the colour is set in both branches. Setting
			// red alone would leave later ordinary nodes red.
			jTextLabel.setForeground(Color.RED);
		}
		else
		{
			jTextLabel.setForeground(Color.BLACK);
		}

		return this;
	}

	/**
	 * Format string value for the cell.  An empty value gets no tooltip.
	 *
	 */
	protected JLabel renderTextLabel(Font fondToUse, String cellString)
	{
		fondToUse = (fondToUse == null ? UiStyle.defaultFont : fondToUse);

		jTextOnlyLabel.setFont(fondToUse);
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jTextOnlyLabel.setText(cellString);
		// A null or empty string leaves the tooltip unset, so no empty tooltip pops up.
		jTextOnlyLabel.setToolTipText("".equals(cellString) ? null : cellString);

		return jTextOnlyLabel;
	}

	/**
	 * Return the node name, which is the id of the virtual machine
	 *
	 */
	protected String getNodeName(ExplorerTreeNode cellNode)
	{
		String nodeDetail = "";

		// cellNode must not be null. A user object that is not a Vm yields "".
		Object userNode = cellNode.getUserObject();
		if (userNode != null && userNode instanceof Vm)
		{
			Vm cellVirtualMachine = (Vm)userNode;
			nodeDetail = cellVirtualMachine.getId();
		}

		return nodeDetail;
	}

	/**
	 * Return the node detail, which is the path to the virtual machine
	 *
	 */
	protected String getNodeDetail(ExplorerTreeNode cellNode)
	{
		String nodeDetail = "";

		// cellNode must not be null. A user object that is not a Vm yields an empty path.
		Object userNode = cellNode.getUserObject();
		if (userNode != null && userNode instanceof Vm)
		{
			Vm cellVirtualMachine = (Vm)userNode;
			nodeDetail = cellVirtualMachine.getPath();
		}

		return nodeDetail;
	}

	/**
	 * Return the formatted node size, or "" if the size is not positive
	 *
	 */
	protected String getFormattedSize(ExplorerTreeNode cellNode)
	{
		// Nodes that are not BaseExplorerNode carry no size here, so the cell stays blank.
		if (!(cellNode instanceof BaseExplorerNode))
		{
			return "";
		}

		long nodeSize = ((BaseExplorerNode)cellNode).getSize();
		// Zero and negative sizes show as blank rather than "0", so sizes that are not yet loaded
		// or unknown leave the cell empty.
		return (nodeSize <= 0 ? "" : SizeFormatter.format(nodeSize, 0));
	}
}
