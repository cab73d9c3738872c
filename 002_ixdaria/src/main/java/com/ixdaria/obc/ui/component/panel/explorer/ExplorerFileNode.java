/*
 * File node of the restore explorer whose backup and restore checks ask its RestoreFileSet about
 * the entry's full path, answering false when the handler or the entry is absent.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

public class ExplorerFileNode extends BackupItemNode
{
	public ExplorerFileNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, String aPath)
	{
		super(aFileEntry, aJobHandler, aPath);
	}
	
	protected boolean isBackedUp()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return false;
		
		return jobHandler.containsEntryUnder(aEntry.getFullPath());
	}
	
	protected boolean isRestorable()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return false;
		
		return jobHandler.isIncluded(aEntry.getFullPath());
	}
}
