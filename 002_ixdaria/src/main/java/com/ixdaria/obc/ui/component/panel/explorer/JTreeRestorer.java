/*
 * Lets the user pick what to restore from a backup set's stored file listing instead of the local
 * disk. setBackupSet wraps the set in a RestoreFileSet. setBackupJob and updateTree rebuild the
 * tree from it, and the tree nodes carry FileEntry objects. Path searches, entry selection and
 * link resolution match FileEntry full paths instead of File paths. Link targets are looked up in
 * the backup listing through getEntryInfo. A Search item added to the branch popup opens a search
 * dialog scoped to the clicked folder.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupEntry;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreException;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.window.JRestoreSearchDialog;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class JTreeRestorer extends JTreeExplorer
{
	protected RestoreFileSet restoreFileSet = null;
	/**
	 * Stored here only; no shown code reads it.
	 */
	protected boolean includeSubdirs = true;
	/**
	 * Set once updateTree has loaded the tree of the set.
	 */
	protected boolean updated = false;
	/**
	 * Added after the inherited branch items, behind a separator, by setupSearch.
	 */
	JMenuItem jSearchMenuItem = new JMenuItem(Messages.messages.getMessage("SEARCH"));
	
	public JTreeRestorer()
	{
		super(false);
		
		try {
			setupSearch();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupSearch()
	{
		jSearchMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		branchPopupMenu.addSeparator();
		branchPopupMenu.add(jSearchMenuItem);
		jSearchMenuItem.addActionListener(new BranchPopupActionListener(this));
	}
	
	/**
	 * Overrides the read-only and permission checks: restore selection is always allowed.
	 */
	protected boolean isSelectionAllowed()
	{
		return true;
	}
	
	/**
	 * Scopes the search to the node's full path, or to "" when the node holds no FileEntry.
	 */
	protected void openSearch(ExplorerNode2 node)
	{
		String path = "";
		Object userObject = node.getUserObject();
		if (userObject instanceof FileEntry)
		{
			path = ((FileEntry)userObject).getFullPath();
		}
		
		// The dialog needs a Dialog or Frame owner. Under any other top-level ancestor no dialog
		// is opened, though the node is still refreshed.
		Container parent = getTopLevelAncestor();
		if (parent instanceof java.awt.Dialog)
		{
			JRestoreSearchDialog searchDialog = new JRestoreSearchDialog((java.awt.Dialog)parent, getRestoreFileSet(), path);
			searchDialog.setVisible(true);
			
		}
		else if (parent instanceof java.awt.Frame)
		{
			JRestoreSearchDialog searchDialog = new JRestoreSearchDialog((java.awt.Frame)parent, getRestoreFileSet(), path);
			searchDialog.setVisible(true);
		}
		
		refreshNode(node);
	}

	protected void showBranchPopup(MouseEvent evt, ExplorerNode2 node)
	{
		super.showBranchPopup(evt, node);
		
		// Without a file set the type defaults to "FILE". Search is enabled only for branch nodes
		// whose set is not the MAPI mail type compared here.
		String backupType = restoreFileSet == null ? "FILE" : restoreFileSet.getBackupType();
		jSearchMenuItem.setEnabled(node.isBranch() && !"Microsoft Exchange Mail (MAPI)".equals(backupType));
	}

	public RestoreFileSet getRestoreFileSet()
	{
		return restoreFileSet;
	}

	/**
	 * Builds the RestoreFileSet from the set's name, id, type and settings, but does not reload
	 * the tree. setBackupJob or updateTree does that.
	 */
	public void setBackupSet(BackupSet set)
	{
		if (set == null)
		{
			restoreFileSet = null;
			
		} else {
			BackupSetEntry2 entry = new BackupSetEntry2(
				set.getName(),
				"",
				set.getID(),
				set.getType(),
				set.getSettings());
			restoreFileSet = new RestoreFileSet(AppContext.getContext(), entry);
		}
	}
	
	public void setBackupJob(String job)
	{
		if (restoreFileSet == null || job == null)
		{
			return;
		}
		
		// A fresh RestoreFileSet is built from the current one's job info before the job is set,
		// then the tree is rebuilt for that job.
		restoreFileSet = new RestoreFileSet(AppContext.getContext(), restoreFileSet.getJobInfo());
		restoreFileSet.setBackupJob(job);
		
		reloadTree();
	}
	
	/**
	 * Loads the tree of the set's job again and marks it loaded.
	 */
	protected void updateTree()
	{
		reloadTree();
		updated = true;
	}
	
	public void setIncludeSubdirs(boolean inSubdirs)
	{
		includeSubdirs = inSubdirs;
	}
	
	protected ExplorerNode2 findNode(ExplorerNode2 parentNode, String path)
	{
		parentNode.expandChildren();
		
		jExplorerTree.expandPath(new TreePath(parentNode.getPath()));
		
		int childCount = parentNode.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			TreeNode childTreeNode = parentNode.getChildAt(i);
			if (!(childTreeNode instanceof ExplorerNode2))
			{
				continue;
			}
			
			ExplorerNode2 childNode = (ExplorerNode2)childTreeNode;
			Object object = childNode.getUserObject();
			if (!(object instanceof FileEntry))
			{
				continue;
			}
			
			// Same walk as the inherited findNode, but it compares FileEntry full paths, so
			// File-based nodes are skipped.
			String treePath = ((FileEntry)object).getFullPath();
			if (treePath == null)
			{
				continue;
			}
			
			if (treePath.compareToIgnoreCase(path) == 0)
			{
				selectAndScroll(childNode);
				return childNode;
			}
			
			if (isAncestorPath(treePath, path))
			{
				ExplorerNode2 searchNode = findNode(childNode, path);
				if (searchNode != null)
				{
					return searchNode;
				}
			}
		}
		
		return null;
	}
	
	public FileEntry selectEntry(FileEntry entry)
	{
		Object rootObject = jExplorerTree.getModel().getRoot();
		if (!(rootObject instanceof ExplorerNode2))
		{
			return null;
		}
		
		ExplorerNode2 rootNode = (ExplorerNode2)rootObject;
		return findEntryNode(rootNode, entry);
	}
	
	/**
	 * Finds the tree node holding an entry that RestoreFileSet.isSameEntry matches to target,
	 * selects it and returns the tree's own entry. Returns null when none matches.
	 */
	protected FileEntry findEntryNode(ExplorerNode2 parentNode, FileEntry target)
	{
		parentNode.expandChildren();
		
		jExplorerTree.expandPath(new TreePath(parentNode.getPath()));
		int childCount = parentNode.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			TreeNode childTreeNode = parentNode.getChildAt(i);
			if (!(childTreeNode instanceof ExplorerNode2))
			{
				continue;
			}
			
			ExplorerNode2 childNode = (ExplorerNode2)childTreeNode;
			Object object = childNode.getUserObject();
			if (!(object instanceof FileEntry))
			{
				continue;
			}
			
			FileEntry entry = (FileEntry)object;
			if (RestoreFileSet.isSameEntry(entry, target))
			{
				jExplorerTree.setSelectionPath(new TreePath(childNode.getPath()));
				return entry;
			}
			
			if (isAncestorPath(entry.getFullPath(), target.getFullPath()))
			{
				// For a file target, each folder on the way down is selected, so the nearest
				// folder found stays selected even if the file is not found.
				if (target.isFile())
				{
					jExplorerTree.setSelectionPath(new TreePath(childNode.getPath()));
				}
				
				FileEntry searchNode = findEntryNode(childNode, target);
				if (searchNode != null)
				{
					return searchNode;
				}
			}
		}
		
		return null;
	}

	protected BackupEntry getEntryInfo(String lastKnownPath, String srcType) throws RestoreException, IOException, InterruptedException,
			ParserConfigurationException, SAXException
	{
		
		// A BackupSet2 file set is listed through the decrypt command, and any other through the
		// restore listing. Both query the current backup job.
		if (restoreFileSet instanceof BackupSet2)
		{
			return DecryptListCmd.getDecryptFileInfo(restoreFileSet, lastKnownPath, restoreFileSet.getBackupJob(), srcType, null);
		}
		return RestoreListCmd.getFileTreeInfo(AppContext.getContext(), restoreFileSet, restoreFileSet.getBackupJob(), lastKnownPath, srcType);
		
	}
	
	/**
	 * Check if the selected node is a link and if the link target is the selected node. Resolve it to the next level of target until the target node is
	 * a real file. Update the selected node to correspond to the target of the link.
	 * 
	 * @return false if it is not a file link node.
	 */
	public boolean resolveLink(ExplorerNode2 node)
	{
		Object object = node.getUserObject();
		if (!(object instanceof FileEntry))
		{
			lastSelectNode = node;
			return false;
		}
		
		FileEntry currentTargetNode = (FileEntry)object;
		if (!currentTargetNode.isFileSystemObject())
		{
			lastSelectNode = node;
			return false;
		}
		
		// linkPath is kept only for the error messages; targetNodePath and lastKnownPath move
		// along the chain.
		String linkPath = currentTargetNode.getFullPath();
		String targetNodePath = linkPath;
		String lastKnownPath = currentTargetNode.getFileSystemObjectTargetCanonicalPath();
		byte srcType = currentTargetNode.getFileSystemObjectTargetType();
		currentTargetNode.getFileSystemObjectType();
		// Paths already visited. A target equal to any of them, including a link pointing at
		// itself on the first pass, stops with an error.
		ArrayList<String> prevTargetNodeSet = new ArrayList<String>();
		byte symlinkType;
		// The loop follows the chain while the fetched entry's link type is not 0, 2 or -1. For
		// example, "/a" to "/b" to "/a" stops on the second pass, when "/a" is already listed.
		do
		{
			prevTargetNodeSet.add(targetNodePath);
			if (prevTargetNodeSet.contains(lastKnownPath))
			{
				if (lastSelectNode != null)
					selectAndScroll(lastSelectNode);
				
				Dialogs.showError(getTopLevelAncestor(),
						Messages.messages.getMessage("LINK_CANNOT_BE_RESOLVED_MSG", linkPath));
				return true;
			}
			
			try
			{
				// Any failure to fetch the next entry reports the target as not found and restores
				// the last good selection.
				BackupEntry targetEntry = getEntryInfo(lastKnownPath, FileEntry.getType(srcType));
				targetNodePath = targetEntry.getFullPath();
				lastKnownPath = targetEntry.getTargetCanonicalPath();
				srcType = targetEntry.getTargetType();
				symlinkType = targetEntry.getLinkType();
			}
			catch (Exception e)
			{
				if (lastSelectNode != null)
					selectAndScroll(lastSelectNode);
				Dialogs.showError(getTopLevelAncestor(),
						Messages.messages.getMessage("LINK_TARGET_NOT_FOUND_MSG", linkPath));
				return true;
			}
		}
		while (symlinkType != 0 && symlinkType != 2 && symlinkType != -1);
		
		// Uses the overridden findNode, so the target is matched against FileEntry full paths and
		// selected if found.
		ExplorerNode2 treeNode = findNodeByPath(targetNodePath);
		if (treeNode == null)
		{
			if (lastSelectNode != null)
				selectAndScroll(lastSelectNode);
			Dialogs.showError(getTopLevelAncestor(),
					Messages.messages.getMessage("LINK_TARGET_NOT_FOUND_MSG", linkPath));
			return true;
		}
		lastSelectNode = treeNode;
		
		return true;
	}
}
