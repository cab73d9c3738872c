/*
 * Builds the tree of a restore chooser from a RestoreFileSet, under a single server node.
 * setBackupSet stores the set and calls reload. buildServerTree clears the server node and adds
 * one node per listed root entry. For the root entry whose full path is two backslashes, it adds
 * that entry's grandchildren instead, directly under the server node. selectByPath walks down from
 * a node, expanding as it goes, until it finds an entry whose full path matches.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class JFileRestoreTreeChooser extends JTreeChooser
{
	/**
	 * Source of every listing; it is set by setBackupSet before reload builds the tree.
	 */
	protected RestoreFileSet backupSet;

	//server is root for all backup items
	protected BackupItemNode	serverNode				= new BackupItemNode(null, null, IconFactory.SERVER_ICON,
		Messages.resources.getMessage("BACKUP_SERVER"), true, false, false, true);

	public JFileRestoreTreeChooser()
	{
		super();		
	}

	public void setBackupSet(RestoreFileSet backupSet)
	{
		this.backupSet = backupSet;
		
		reload();
	}
	
	/**
	 * The server node is emptied first so that repeated reloads do not duplicate roots. If several
	 * entries match the two-backslash path, only the last one is kept for addChildren.
	 */
	protected ExplorerNode2 buildServerTree()
	{
		if (serverNode == null)
			return null;
		
		serverNode.removeAllChildren();
		
		Collection roots = listRoots();
		
		if (roots != null && roots.size() > 0)
		{
			FileEntry uncRoot = null;
			Iterator it = roots.iterator();
			Object next;
			while (it.hasNext())
			{
				next = it.next();
				if ( ! (next instanceof FileEntry))
					continue;
				
				// The Java literal here is two backslash characters.
				if ("\\\\".equals(((FileEntry)next).getFullPath()))
					uncRoot = (FileEntry)next;
				else
					addRootNode((FileEntry)next);
			}
			
			addChildren(uncRoot);
		}
		
		return serverNode;
	}

	protected Collection listRoots()
	{
		return BackupItemNode.listDirectory(backupSet, "", "");
	}
	
	/**
	 * Adds a node for the given root entry under the server node.
	 */
	protected void addRootNode(FileEntry rootEntry)
	{
		if (serverNode == null || rootEntry == null)
			return;
			
		BackupItemNode rootNode = createNode(rootEntry, backupSet,
			IconFactory.getDefaultIcon(rootEntry.getFullPath()),
			rootEntry.getFullPath(), true, true, true);
		
		if (rootNode == null)
		{
			return;
		}
		
		rootNode.addLazyChild();
		
		serverNode.add(rootNode);
		
		return;
	}
	
	protected void addChildNode(FileEntry childEntry)
	{
		if (serverNode == null || childEntry == null)
			return;
			
		// The label uses the display path when the path exists on the local file system and the
		// stored full path otherwise. The node is attached to the server node, not to its parent
		// entry.
		String path = childEntry.getFullPath();
		File f = new File(path);
		
		if (f.exists())
			path = IconFactory.getDisplayPath(f);
			
		BackupItemNode childNode = createNode(childEntry, backupSet,
			IconFactory.getFolderIcon(childEntry.getFullPath()),
			path, true, true, true);
		
		if (childNode == null)
		{
			return;
		}
		
		childNode.addLazyChild();
		
		serverNode.add(childNode);
		
		return;
	}

	protected void addChildren(FileEntry parentEntry)
	{
		if (parentEntry == null)
			return;
		
		Collection children = listChildren(parentEntry);

		if (children != null && children.size() > 0)
		{
			//collect the entries two levels below the parent and add them under the server node
			ArrayList furtherChildren = new ArrayList();
			Iterator it = children.iterator();
			Object child;
			Collection entries;
			
			while (it.hasNext())
			{
				child = it.next();
				if (!(child instanceof FileEntry))
					continue;
				
				entries = listChildren((FileEntry)child);
				if (entries == null || entries.size() <= 0)
					continue;
				
				furtherChildren.addAll(entries);
			}
			
			if (furtherChildren.isEmpty())
				return;
				
			for (int i = 0; i < furtherChildren.size(); i++)
			{
				child = furtherChildren.get(i);
				if (! (child instanceof FileEntry))
					continue;
				
				addChildNode((FileEntry)child);
			}
		}
	
	}

	/**
	 * Single creation point for nodes, which subclasses can override to supply their own node
	 * type.
	 */
	protected BackupItemNode createNode(FileEntry entry, RestoreFileSet backupSet, 
		Icon icon, String text, boolean allowOpen, boolean selected,
		boolean editable)
	{
		return new BackupItemNode(entry, backupSet, icon, text, allowOpen, selected, editable);
	}
	
	protected Collection listChildren(FileEntry node)
	{
		return BackupItemNode.listChildren(backupSet, node);
	}

	/**
	 * Selects item with matching path name, descending the tree from the given node.
	 * 
	 * @param parent position node in tree
	 * @param path   path to select
	 * @return       true if a matching node was selected; otherwise false
	 */
	protected boolean selectByPath(ExplorerNode2 parent, String path)
	{
		parent.expandChildren();
		jExplorerTree.expandPath(new TreePath(parent.getPath()));

		Object next;
		int size = parent.getChildCount();
		for(int i = 0; i < size; i++)
		{
			next = parent.getChildAt(i);
			if ( ! (next instanceof ExplorerNode2))
				continue;
				
			ExplorerNode2 node = (ExplorerNode2)next;
	
			next = node.getUserObject();
			if ( ! (next instanceof FileEntry))
				continue;
				
			String selectedPath = ((FileEntry)next).getFullPath();
			if (selectedPath == null)
				continue;
			
			// select?
			if (selectedPath.equals(path))
			{
				jExplorerTree.setSelectionPath(new TreePath(node.getPath()));
				return true;
			}
	
			// dig deeper?
			if (JTreeExplorer.isAncestorPath(selectedPath, path))
			{
				if (selectByPath(node, path))
				{
					return true;
				}
			}
		}		
		return false;
	}
}
