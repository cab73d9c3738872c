/*
 * Adds link targets to file tree tooltips. When a node holds a File that FileOps reports as a
 * link, the parent's tooltip gets " -> " and the canonical path of the native file found from the
 * link's path appended. Other nodes keep the parent's tooltip unchanged.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;

import java.io.File;

public class JFileTreeExplorer$FileExplorerTreeCellRenderer extends ExplorerTreeCellRenderer 
{
	private final JFileTreeExplorer explorer;

	protected JFileTreeExplorer$FileExplorerTreeCellRenderer(JFileTreeExplorer explorer)
	{
		super();
		this.explorer = explorer;
	}

	protected String getTooltipText(ExplorerNode2 node) 
	{
        String tooltip = super.getTooltipText(node);

        // A null node gives a null user object, so the link branch is skipped.
        Object userObject = node == null ? null : node.getUserObject();

        if (userObject != null && userObject instanceof File) 
        {
        	File f = (File)userObject;

        	if (FileOps.isLink(f))
        	{
        		NativeFile wfsValue = FileOps.getNativeFile(f.getPath(), false);
        		// For example, a link tooltip "docs" becomes "docs -> " followed by the resolved
        		// target path.
        		tooltip = tooltip + " -> " + wfsValue.getCanonicalPath();
        	}
        	
        }
		return tooltip;
	}
}
