package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Color;
import java.awt.Font;

/**
 * Renderer for a the VMware Explorer cells in the JTreeExplorer
 *
 */
public class JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer extends ExplorerTreeCellRenderer 
{

	protected JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer()
	{
	}

	/**
	 * Overide the default renderer text label to get the text color according to the type object stored
	 * in the cell
	 *
	 */
	protected ExplorerTreeCellRenderer renderTreeCell(ExplorerTreeNode cellNode, Font fondToUse, boolean isSelected)
	{
		// The superclass renders the cell first. Only the foreground colour is adjusted here.
		super.renderTreeCell(cellNode, fondToUse, isSelected);

		// check the tree node to see whether it is a placeholder or named node - if it is, then set the foreground
		// to red, else, set is back to black
		Object userNode = (cellNode == null ? null : cellNode.getUserObject());
		if (userNode != null && (userNode instanceof PlaceholderNode || userNode instanceof NamedNode))
		{
			// The renderer is shared, so black must be restored for ordinary nodes. Otherwise the
			// red from a previous placeholder or named node would carry over.
			jTextLabel.setForeground(Color.RED);
		}
		else
		{
			jTextLabel.setForeground(Color.BLACK);
		}

		return this;
	}

}
