package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;

import com.ixdaria.encryptedio.FileEntry;

public class JFileTreeRestorer$FileTreeRestorerCellRenderer extends ExplorerTreeCellRenderer
{
	protected JFileTreeRestorer$FileTreeRestorerCellRenderer()
	{
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

		if ((value instanceof ExplorerNode2))
		{
			ExplorerNode2 node = (ExplorerNode2) value;
			Object userObject = node == null ? null : node.getUserObject();
			if ((userObject != null) && ((userObject instanceof FileEntry)))
			{
				FileEntry entry = (FileEntry) userObject;

				if (entry.isFileSystemObject())
				{
					// A file-system object shows "name -> target" as its tooltip.
					String tooltip = new StringBuffer("").append(node.toString()).append(" -> ").append(entry.getFileSystemObjectTargetCanonicalPath()).toString();

					setToolTipText(tooltip);
				}

			}

		}

		// The tree's own tooltip is set to this cell's text so that hovering shows the current
		// node. Without this the tree keeps the previous value.
		String treeTooltip = getToolTipText();
		tree.setToolTipText(treeTooltip);

		return this;
	}

	protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean isSelected)
	{
		super.updateCell(node, font, isSelected);

		if (((node instanceof BackupItemNode)) && (((BackupItemNode) node).isDeleted()))
		{
			// Deleted backup items are drawn with a disabled label.
			this.jTextLabel.setEnabled(false);
		}
		return this;
	}
}
