package com.ixdaria.obc.ui.component.panel.explorer;

import java.io.File;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;

public class JFileTreeExplorer$FileExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
{
	protected String getItemTooltip(ExplorerNode2 node)
	{
		String tooltip = super.getItemTooltip(node);

		Object userObject = null;
		if (node != null)
		{
			userObject = node.getUserObject();
		}
		if ((userObject != null) && ((userObject instanceof File)))
		{
			File file = (File) userObject;
			// For a link, the tooltip also shows the canonical path it resolves to, e.g. "name ->
			// /real/path".
			if (FileOps.isLink(file))
			{
				NativeFile nativeFile = FileOps.getNativeFile(file.getPath(), false);
				tooltip = tooltip + " -> " + nativeFile.getCanonicalPath();
			}
		}

		return tooltip;
	}

	protected JFileTreeExplorer$FileExplorerTreeCellRenderer()
	{
	}
}
