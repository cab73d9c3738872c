/*
 * Generic backup-object tree node that, after each superclass constructor, gives ShadowProtect
 * roots and machines their own icons. Every child it creates is another ObjectNode sharing this
 * node's handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.ShadowProtectBackupSet;
import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;

public class ObjectNode extends BackupItemNode
{
	public ObjectNode(FileEntry aFileEntry)
	{
		super(aFileEntry);
		applyRootIcon(aFileEntry);
	}
	
	public ObjectNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, String aPath)
	{
		super(aFileEntry, aJobHandler, aPath);
		applyRootIcon(aFileEntry);
	}
	
	public ObjectNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, 
				   Icon aIcon, String aText, 
				   boolean aSelected, boolean aVisible, 
			   boolean aExpandable)
	{
		super(aFileEntry, aJobHandler, aIcon, aText, aSelected, aVisible, aExpandable);
		applyRootIcon(aFileEntry);
	}

	public ObjectNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, 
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
		
		// A FORMAT_VERSION ext type appends :\ to the text, so X becomes X:\, and sets the root
		// icon. SHADOW_PROTECT_NODE_MACHINE switches to the computer icon, and other or null types
		// change nothing.
		String aExtType = aFileEntry.getExtType();
		if (aExtType != null)
		{
			if (ShadowProtectBackupSet.FORMAT_VERSION.equals(aExtType))
			{
				text = text + ":\\";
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
		// Children take this entry's full path as their root, or an empty string when the node has
		// no FileEntry. Unlike MachineNode there is no check on the handler type, so a null
		// handler is passed on.
		String aRoot = "";
		if (userObject instanceof FileEntry)
		{
			aRoot = ((FileEntry) userObject).getFullPath();
		}		
		
		return new ObjectNode(aFileEntry, jobHandler, 
				aRoot);
	}
	
}
