/*
 * Base restore-explorer node that wraps a FileEntry as its user object and flags entries whose
 * getLatest is false as deleted. It routes status checks and entry operations to a RestoreFileSet
 * and fills children page by page through RestoreListCmd, listing under the entry's full path. A
 * node without a FileEntry pages through the children already attached instead. Without a handler
 * or entry, most methods do nothing or answer false, 0 or null.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public abstract class ExplorerNode extends ExplorerNode2
{
	/** True tells that this file is deleted (no longer exist in the source) */
	protected boolean deleted = false;
	
	/** The message to be provided */
	protected String deletedMessage = "";
	
	/**
	 * When null, status checks answer false and entry operations do nothing.
	 */
	protected RestoreFileSet jobHandler = null;

	/**
	 * Visibility flag separate from the inherited visible field; in this class only
	 * setVisibleRecursive writes it.
	 */
	protected boolean visible2 = true;
	
	public ExplorerNode() {}
	
	public ExplorerNode(FileEntry aFileEntry)
	{
		super(aFileEntry);
		
		deleted = aFileEntry != null && !aFileEntry.getLatest();
		if (deleted)
		{
			deletedMessage = Messages.bundle.getMessage("DELETED");
		}
	}
	
	public ExplorerNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, 
							 Icon aIcon, String aText, 
							 boolean aSelected, boolean aVisible, 
							 boolean aExpandable)
	{
		this(aFileEntry);
		jobHandler = aJobHandler;
		icon = aIcon;
		text = aText;
		// The aSelected argument is stored in the inherited folder field.
		folder = aSelected;
		visible = aVisible;
		expandable = aExpandable;
	}

	public ExplorerNode(FileEntry aFileEntry, RestoreFileSet aJobHandler, 
						 Icon aIcon, String aText, 
						 boolean aSelected, boolean aVisible, 
						 boolean aExpandable, boolean aChildrenLoaded)
	{
		this(aFileEntry, aJobHandler, aIcon, aText, aSelected, aVisible, aExpandable);
		childrenAdded = aChildrenLoaded;
	}
	
	protected String getFilePath()
	{
		if (userObject != null && userObject instanceof FileEntry)
		{
			FileEntry e = (FileEntry) userObject;
			// Joins the path, backup job, in-backup-job value and type with no separator into one
			// string; null when the user object is not a FileEntry.
			return e.getFullPath() + e.getBackupJob() + e.getInBackupJob() + e.getType();
		}
		else
		{
			return null;
		}
	}
	
	protected FileEntry getNodeObject()
	{
		if (userObject != null && userObject instanceof FileEntry)
		{
			return (FileEntry) userObject;
		}
		else
		{
			return null;
		}		
	}
	
	protected String getDeletedMessage()
	{
		if (deletedMessage == null || "".equals(deletedMessage)) return "";
		
		return deletedMessage;
	}
	
	protected void copyEntry()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return;
		
		// Any exception from the handler is swallowed, so callers cannot tell whether registration
		// happened; restoreEntry and deleteEntry behave the same way.
		try
		{
			jobHandler.registerEntry(aEntry);
		}
		catch (Exception e)
		{
			// Abort
		}
	}
	
	protected boolean isRemote()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return false;
		
		return jobHandler.isNestedInEntry(aEntry);
	}
	
	protected boolean isLibrary()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return false;
		
		return jobHandler.isSelected(aEntry);
	}

	protected void restoreEntry()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return;
		
		try
		{
			jobHandler.normalizeEntry(aEntry);
		}
		catch (Exception e)
		{
			// Abort
		}
	}
	
	protected void deleteEntry()
	{
		FileEntry aEntry = getNodeObject();
		
		if (jobHandler == null || aEntry == null) return;
		
		try
		{
			jobHandler.pruneEntry(aEntry);
		}
		catch (Exception e)
		{
			// Abort
		}
	}

	public int fillChildren(Collection aCollection, int aPage, int aLimit)
	{
		return loadChildren(aCollection, aPage, aLimit, null);
	}
	
	public int loadChildren(Collection aCollection, int aPage, int aLimit, DecryptOptions aDecryptOptions)
	{		
		// Page counts from 1, with -1 meaning from the start; a page or limit of 0, or any value
		// below -1, returns 0 without touching the collection.
		if (aCollection == null || aPage == 0 || aPage < -1 || aLimit == 0 || aLimit < -1)
			return 0;
		
		int aCount = 0;
		ArrayList aList = new ArrayList();
		
		if (!(userObject instanceof FileEntry))
		{
			if (childrenAdded)
			{
				// Example: with 120 attached children, page 3 and limit 50 give a start of 100,
				// copy children 100 to 119 and return 20.
				int aStart = aPage == -1 ? 0 : (aPage - 1) * aLimit;
				int aSize = getChildCount();
				for (; aStart < aSize && aCount < aLimit; ++aCount, ++aStart)
				{
					TreeNode e = getChildAt(aStart);
					aCollection.add(e);
				}
			}
		}
		else
		{
			aCount = loadChildrenFromNode(jobHandler, aList, (FileEntry) userObject, aPage, aLimit, aDecryptOptions);
			
			for (int i = 0, c = aList.size(); i < c; ++i)
			{
				FileEntry aEntry = (FileEntry) aList.get(i);
				// Each listed entry gets this node's entry as its parent before createChild wraps
				// it, with false as the loaded flag, into the caller's collection.
				aEntry.setBfParent((FileEntry) userObject);
				
				aCollection.add(createChild(aEntry, false));
			}
		}
		
		return aCount;
	}
	
	public boolean isDeleted()
	{
		return deleted;
	}
	
	public boolean getLeafEnabled()
	{
		if (!enabled)
		{
			return false;
		}
		else
		{
			return !isMissing();
		}		
	}
	
	public boolean isMissing()
	{
		FileEntry aFileEntry = getNodeObject();
		
		if (jobHandler == null || aFileEntry == null) return false;
		// Missing means the handler's canAddEntry rejects the entry; without a handler or entry
		// the node is never missing.
		return !jobHandler.canAddEntry(aFileEntry);
	}
	
	public static String stripPathPrefix(String aPath, String aRoot)
	{
		// Examples: path C:\data\a.txt with root C:\data gives a.txt; a path equal to the root
		// gives an empty string; a path not starting with the root, or one with an empty or null
		// root, comes back unchanged.
		if (aPath == null || "".equals(aPath) || aPath.equals(aRoot))
			return "";
		
		if (aRoot == null || "".equals(aRoot))
			return aPath;
		
		String aPath2 = "";
		
		if (aRoot != null && !"".equals(aRoot))
		{
			if (!aPath.startsWith(aRoot))
			{
				return aPath;
			}			
			aPath2 = aPath.substring(aRoot.length());
		}		
		
		// Only one leading separator, a backslash or slash, is removed after the root; a lone
		// separator yields the empty string.
		if (!aPath2.startsWith("\\") && !aPath2.startsWith("/"))
		{
			return aPath2;
		}
		
		if (aPath2.length() <= 1)
		{
			return "";
		}
		else
		{
			return aPath2.substring(1);
		}		
	}
	
	public static Collection listDirectory(RestoreFileSet a, String aPath, String aBackupJob)
	{		
		if (a == null || aPath == null) return null;
		
		Collection aList = null;
		
		try
		{		
			// When the handler's backup job is empty, the caller's backup job is used and ALL is
			// passed as the last argument; otherwise the handler's own job is used and an empty
			// string is passed.
			boolean aNoBackupJob = a.getBackupJob().equals("");
			aList = RestoreListCmd.listBackupFiles(AppContext.getInstance(), aPath, a.getJobName(), 
												aNoBackupJob ? aBackupJob : a.getBackupJob(), 
												"DIR", 
												aNoBackupJob ? "ALL" : "");
			
		}
		catch (Throwable t)
		{
			// Any failure is printed and reported as null, the same result as null input.
			t.printStackTrace();
			aList = null;
		}
		
		return aList;
	}
	
	public static Collection listChildren(RestoreFileSet a, FileEntry aFileEntry)
	{
		if (aFileEntry == null || !aFileEntry.isDir()) return null;

		return listDirectory(a, aFileEntry.getFullPath(), aFileEntry.getFullBackupJob());
	}
	
	public Collection listChildrenOf(FileEntry aFileEntry)
	{
		if (aFileEntry == null || !aFileEntry.isDir()) return null;

		return listDirectory(jobHandler, aFileEntry.getFullPath(), aFileEntry.getFullBackupJob());
	}
	
	protected int loadChildrenFromPath(RestoreFileSet a, List aList, String aPath, int aPage, int aLimit, DecryptOptions aDecryptOptions, String aBackupJob)
	{
		int aCount = 0;
		if (a == null || aList == null || aPath == null) return aCount;
		
		try
		{		
			boolean aNoBackupJob = a.getBackupJob().equals("");
			// Uses the same backup-job choice as listDirectory, but paged and with listing type
			// ALL; any failure becomes a silent count of 0.
			aCount = RestoreListCmd.listBackupFilesPage(AppContext.getInstance(), aList, aPath, a.getJobName(), 
												aNoBackupJob ? aBackupJob : a.getBackupJob(), aPage, aLimit, 
												"ALL", aDecryptOptions,
												aNoBackupJob ? "ALL" : "");
			
		}
		catch (Throwable t)
		{
			aCount = 0;
		}
		
		return aCount;
	}

	protected int loadChildrenFromNode(RestoreFileSet a, List aList, FileEntry aEntry, int aPage, int aLimit, DecryptOptions aDecryptOptions)
	{
		if (a == null || aEntry == null || !aEntry.isDir())
		{
			return 0;
		}
		
		// File-system entries are listed only when the backup set found by the handler's job name
		// exists and is browsable.
		if (aEntry.isFileSystemObject())
		{
			BackupSet aBackupSet = AppContext.getInstance().getBackupSetManager().getBackupSet(a.getJobName());
			if (aBackupSet == null || !aBackupSet.isBrowsable())
			{
				return 0;
			}
		}
			
		return loadChildrenFromPath(a, aList, aEntry.getFullPath(), aPage, aLimit, aDecryptOptions, aEntry.getFullBackupJob());
	}
	
	public void setVisibleRecursive(boolean aVisible)
	{
		// Sets the flag on this node first, then depth-first on child ExplorerNodes; a child of
		// any other type is skipped together with its whole subtree.
		visible2 = aVisible;
		for (int i = 0, c = getChildCount(); i < c; ++i)
		{
			TreeNode n = getChildAt(i);
			if (n instanceof ExplorerNode)
			{
				((ExplorerNode) n).setVisibleRecursive(aVisible);
			}
		}
	}
}
