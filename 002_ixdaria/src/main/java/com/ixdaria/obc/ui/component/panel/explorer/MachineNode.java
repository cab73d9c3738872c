/*
 * Tree node for machine-restore browsing. After each superclass constructor it applies a
 * ShadowProtect-specific icon, adding a :\ suffix to the label for the root format, and it creates
 * its children as further MachineNodes.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.MachineRestoreSet;
import com.ixdaria.encryptedio.ShadowProtectBackupSet;
import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;

public class MachineNode extends BackupTreeNode
{
	public MachineNode(FileEntry aFileEntry)
	{
		super(aFileEntry);
		applyRootIcon(aFileEntry);
	}
	
	public MachineNode(FileEntry aFileEntry, MachineRestoreSet aJobHandler, String aPath)
	{
		super(aFileEntry, aJobHandler, aPath);
		applyRootIcon(aFileEntry);
	}
	
	public MachineNode(FileEntry aFileEntry, MachineRestoreSet aJobHandler, 
				   Icon aIcon, String aText, 
				   boolean aSelected, boolean aVisible, 
			   boolean aExpandable)
	{
		super(aFileEntry, aJobHandler, aIcon, aText, aSelected, aVisible, aExpandable);
		applyRootIcon(aFileEntry);
	}

	public MachineNode(FileEntry aFileEntry, MachineRestoreSet aJobHandler, 
				   Icon aIcon, String aText, 
				   boolean aSelected, boolean aVisible, 
				   boolean aExpandable, boolean aChildrenLoaded)
	{
		super(aFileEntry, aJobHandler, aIcon, aText, aSelected, aVisible, aExpandable, aChildrenLoaded);
		applyRootIcon(aFileEntry);
	}
	
	private void applyRootIcon(FileEntry aFileEntry)
	{
		if (aFileEntry == null) return;
		
		// An ext type equal to ShadowProtectBackupSet.FORMAT_VERSION appends :\ to the label, so X
		// becomes X:\, and sets the root icon. SHADOW_PROTECT_NODE_MACHINE sets the computer icon,
		// and any other or null type leaves the label and icon as they were.
		String aExtType = aFileEntry.getExtType();
		if (aExtType != null)
		{
			if (ShadowProtectBackupSet.FORMAT_VERSION.equals(aExtType))
			{
				label = label + ":\\";
				icon = IconFactory.ROOT_ICON;
			}
			else if ("SHADOW_PROTECT_NODE_MACHINE".equals(aExtType))
			{
				icon = IconFactory.COMPUTER_ICON;
			}
		}
	}
	
	protected BackupItemNode createChildNode(FileEntry aFileEntry)
	{
		String aRoot = "";
		// Returns null unless the handler is a MachineRestoreSet; children take this entry's full
		// path as their root, or an empty string when the node holds no FileEntry.
		if (!(jobHandler instanceof MachineRestoreSet)) return null;
		if (userObject instanceof FileEntry)
		{
			aRoot = ((FileEntry) userObject).getFullPath();
		}		
		
		return new MachineNode(aFileEntry, (MachineRestoreSet) jobHandler, 
				aRoot);
	}
	
}
