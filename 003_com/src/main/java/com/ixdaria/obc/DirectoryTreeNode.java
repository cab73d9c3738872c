/*
 * A tree node whose children are listed from a backup source of type DecryptSetOptions.
 * collectMatches fills a collection with child nodes. A node without a BackupFile lists from the
 * empty path, and only once expanded. A file node lists beneath its client path. Both routes reach
 * BackupRestoreHelper.fillFileList through collectFiles, and each entry found is wrapped by
 * createChildNode. Directory-only listings go through listDirectoriesByName instead. Non-runtime
 * failures are swallowed and give 0 or null; RuntimeExceptions propagate.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class DirectoryTreeNode extends FileTreeNode3
{	
	public DirectoryTreeNode() { super(); }
	public DirectoryTreeNode(BackupFile nodeData, DecryptSetOptions source, String rootPath)
	{
		super(nodeData, source, rootPath);
	}
	
	public DirectoryTreeNode(BackupFile nodeData, DecryptSetOptions source, 
		Icon nodeIcon, String nodeCaption, boolean checked, 
		boolean addIntermediateNodes, boolean isExpandable)
	{
		super(nodeData, source, nodeIcon, nodeCaption, checked,
			addIntermediateNodes, isExpandable);
	}
		
	public DirectoryTreeNode(BackupFile nodeData, DecryptSetOptions source, 
		Icon nodeIcon, String nodeCaption, boolean checked, 
		boolean addIntermediateNodes, boolean isExpandable, boolean allowsChildren)
	{
		super(nodeData, source, nodeIcon, nodeCaption, checked,
			addIntermediateNodes, isExpandable, allowsChildren);
	}
	
	protected FileTreeNode3 createNode(BackupFile file)
	{
		String parentPath = "";
		
		// A source that is null or of another type yields no node. The new node takes this node's
		// client path as its parent path, or an empty path at the root.
		if (!(source instanceof DecryptSetOptions))
			return null;
		
		if (this.userObject instanceof BackupFile)
			parentPath = ((BackupFile) userObject).getClientPath();

		return new DirectoryTreeNode(file, (DecryptSetOptions) source, parentPath);
	}
	
	public final int collectItems(Collection c, int maxDepth, int maxCount)
	{
		// Collect all matches with no filter.
		return collectMatches(c, maxDepth, maxCount, null);
	}
		
	public final int collectMatches(Collection c, int maxDepth, int maxCount, BackupSetDescriptorEntry filterEntry)
	{
		// maxDepth and maxCount accept only -1 or a positive value. For example, 0 or -2 returns 0
		// without listing anything.
		if (c == null || maxDepth == 0 ||
			maxDepth < -1 || maxCount == 0 || maxCount < -1)
		{
			return 0;
		}
		
		int childrenCount = 0;
		List entries = new ArrayList();
	
		if (!(userObject instanceof BackupFile))
		{
			if (!this.isExpanded)
				return 0;
			
			childrenCount = collectFiles(source, entries, "", maxDepth, maxCount, filterEntry);
		}
		else
		{
			BackupFile file = (BackupFile) userObject;
			childrenCount = collectFilesFor(source, entries, file, maxDepth, maxCount, filterEntry);
		}

		for (int i = 0; i < entries.size(); i++)
		{					
			c.add(createChildNode(entries.get(i), false));
		}

		// Returns the count reported by the listing, which is not taken from the number of nodes
		// added to c.
		return childrenCount;
	}
	
	public final Collection listSubfolders(BackupFile file)
	{
		// Returns null for a null file or for one whose isTypeNonZero is true.
		if (file == null || file.isTypeNonZero())
			return null;
		
		return listDirectoriesByName(source, file.getClientPath());
	}
	
	public final static Collection listDirectoriesByName(CopyConfig source, String name)
	{
		if (source == null || !(source instanceof DecryptSetOptions) || name == null)
			return null;
		
		try
		{
			DecryptSetOptions dSource = (DecryptSetOptions) source;
			// The "DIR" filter limits the listing to directories under the source's base path.
			// Checked failures are printed only when FileTreeDecrypter.debug is set, and then give
			// null.
			Collection c = BackupRestoreHelper.listFiles(dSource, name, dSource.getBasePath(), "DIR");
			return c;
		}
		catch (RuntimeException rEx)
		{
			throw rEx;
		}
		catch (Throwable t)
		{
			if (FileTreeDecrypter.debug) t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Static counterpart of listSubfolders that takes the source explicitly.
	 */
	public final static Collection listDirectories(CopyConfig source, BackupFile file)
	{
		if (file == null || file.isTypeNonZero())
			return null;
		
		return listDirectoriesByName(source, file.getClientPath());
	}
	
	protected int collectFiles(CopyConfig source, List c, String parentPath, int maxDepth, 
		int maxCount, BackupSetDescriptorEntry filterEntry)
	{
		if (source == null || !(source instanceof DecryptSetOptions) || c == null || parentPath == null)
			return 0;

		try
		{
			DecryptSetOptions dSource = (DecryptSetOptions) source;
			// Lists every entry type ("ALL") under the base path. Checked failures give 0
			// silently.
			return BackupRestoreHelper.fillFileList(dSource, c, parentPath, dSource.getBasePath(),
				maxDepth, maxCount, "ALL", filterEntry);				
		}
		catch (RuntimeException rEx)
		{
			throw rEx;
		}
		catch (Throwable t)
		{
			return 0;
		}
	}
	
	protected int collectFilesFor(CopyConfig source, List c, BackupFile file, 
		int maxDepth, int maxCount, BackupSetDescriptorEntry filterEntry)
	{
		// A null file, or one whose isTypeNonZero is true, contributes no entries.
		if (file == null || file.isTypeNonZero())
			return 0;
		
		return collectFiles(source, c, file.getClientPath(), maxDepth, maxCount, filterEntry);
	}
}
