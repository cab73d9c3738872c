package com.ixdaria.obc.ui.component.panel.explorer;

import java.io.File;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;

public class JFileTreeExplorer$FileExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
{
	protected String getItemTooltip(ExplorerNode2 paramExplorerNode2)
	{
		String str = super.getItemTooltip(paramExplorerNode2);

		Object localObject = null;
		if (paramExplorerNode2 != null)
		{
			localObject = paramExplorerNode2.getUserObject();
		}
		if ((localObject != null) && ((localObject instanceof File)))
		{
			File localFile = (File) localObject;
			// For a link, the tooltip also shows the canonical path it resolves to, e.g. "name ->
			// /real/path".
			if (FileOps.isLink(localFile))
			{
				NativeFile localNativeFile = FileOps.getNativeFile(localFile.getPath(), false);
				str = str + " -> " + localNativeFile.getCanonicalPath();
			}
		}

		return str;
	}

	protected JFileTreeExplorer$FileExplorerTreeCellRenderer()
	{
	}
}
