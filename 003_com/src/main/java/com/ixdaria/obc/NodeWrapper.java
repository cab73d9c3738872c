/*
 * Tree node for backup files that swaps in the computer icon after the superclass constructor runs
 * when the file's entry type is MSSVR08_NODE_MACHINE, and creates child nodes of its own type.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

public class NodeWrapper extends FileTreeNode3
{  
	public NodeWrapper(BackupFile value, CopyConfig selection, String desc)
	{
		super(value, selection, desc);
		applyNodeType(value);
	}

	public NodeWrapper(BackupFile value, CopyConfig selection, Icon icon, String desc,
			boolean hasChild, boolean expanded, boolean fullyLoaded, boolean folder)
	{
		super(value, selection, icon, desc, hasChild, expanded, fullyLoaded, folder);
		applyNodeType(value);
	}

	private final void applyNodeType(BackupFile backupFile)
	{
		// A null value leaves the icon exactly as the superclass set it.
		if (backupFile == null) { return; }
		String etype = backupFile.getEtype();
		if (etype != null && "MSSVR08_NODE_MACHINE".equals(etype))
		{
			icon = TreeIcons.computerIcon;
		}
	}
	
	protected final FileTreeNode3 createNode(BackupFile value)
	{
		// The child's description is the client path of this node's user object, not of value; it
		// stays empty when the user object is not a BackupFile, and the child shares this node's
		// selection.
		String desc = "";
        if (userObject instanceof BackupFile)
        {
            desc = ((BackupFile)userObject).getClientPath();
        }
		return new NodeWrapper(value, selection, desc);
	}
}
