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

	public Component getTreeCellRendererComponent(JTree paramJTree, Object paramObject, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, int paramInt, boolean paramBoolean4)
	{
		super.getTreeCellRendererComponent(paramJTree, paramObject, paramBoolean1, paramBoolean2, paramBoolean3, paramInt, paramBoolean4);

		if ((paramObject instanceof ExplorerNode2))
		{
			ExplorerNode2 localExplorerNode2 = (ExplorerNode2) paramObject;
			Object localObject2 = localExplorerNode2 == null ? null : localExplorerNode2.getUserObject();
			if ((localObject2 != null) && ((localObject2 instanceof FileEntry)))
			{
				FileEntry localFileEntry = (FileEntry) localObject2;

				if (localFileEntry.isFileSystemObject())
				{
					// A file-system object shows "name -> target" as its tooltip.
					String tooltip = new StringBuffer("").append(localExplorerNode2.toString()).append(" -> ").append(localFileEntry.getFileSystemObjectTargetCanonicalPath()).toString();

					setToolTipText(tooltip);
				}

			}

		}

		// The tree's own tooltip is set to this cell's text so that hovering shows the current
		// node. Without this the tree keeps the previous value.
		String str = getToolTipText();
		paramJTree.setToolTipText(str);

		return this;
	}

	protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 paramExplorerNode2, Font paramFont, boolean paramBoolean)
	{
		super.updateCell(paramExplorerNode2, paramFont, paramBoolean);

		if (((paramExplorerNode2 instanceof BackupItemNode)) && (((BackupItemNode) paramExplorerNode2).isDeleted()))
		{
			// Deleted backup items are drawn with a disabled label.
			this.jTextLabel.setEnabled(false);
		}
		return this;
	}
}
