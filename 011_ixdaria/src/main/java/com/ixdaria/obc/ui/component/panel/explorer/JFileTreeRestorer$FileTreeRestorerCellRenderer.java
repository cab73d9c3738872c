/*
 * Renders restore-tree cells. For a node holding a BackupFile that is a file system object, the
 * tooltip shows the node text, " -> " and the target's canonical path, and that tooltip is copied
 * onto the JTree. A FileObjectNode marked deleted is drawn with a disabled text label.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupFile;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;

public class JFileTreeRestorer$FileTreeRestorerCellRenderer extends ExplorerTreeCellRenderer 
{
	protected JFileTreeRestorer$FileTreeRestorerCellRenderer()
	{
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The parent renders first, so the tooltip set below is assigned after it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        ExplorerNode2 eNode = value instanceof ExplorerNode2 ? (ExplorerNode2)value : null;
        
        Object userObject = eNode == null ? null : eNode.getUserObject();

        if (userObject != null && userObject instanceof BackupFile) 
        {
        	BackupFile f = (BackupFile)userObject;

        	if (f.isFileSystemObject())
        	{
        		setToolTipText(eNode.toString() + " -> " + f.getFileSystemObjectTargetCanonicalPath());
        	}
        }

		// The tree takes the renderer's current tooltip, which is the link text for link entries
		// and otherwise whatever the parent left.
		tree.setToolTipText(this.getToolTipText());

		return this;
	}

	protected ExplorerTreeCellRenderer renderNode(ExplorerNode2 node, Font font, boolean hasFocus) 
	{
		super.renderNode(node, font, hasFocus);
		if (node instanceof FileObjectNode) 
		{
			FileObjectNode fileItem = (FileObjectNode) node;
			if (fileItem.isDeleted()) 
			{
				// Disabling the label greys a deleted entry while it stays visible in the tree.
				jTextLabel.setEnabled(false);
			}
		}
		return this;
	}
}
