/*
 * Builds a browsable tree of a backup set's source paths as the backup server lists them. The
 * constructor makes a fixed root node, and each loadTree call clears it, asks the server for the
 * top-level backup files and adds one node per source. The entry whose client path is the
 * double-backslash network root is held back until the loop ends. addChildNodes then lifts that
 * entry's grandchildren onto the same root level. Server calls go through listBackupSources and
 * listChildren; on a RuntimeException these show a dialog and return null, and the caller just
 * stops.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

public class BackupSourceTree extends SearchableBrowser
{
	/**
	 * The only top node of the tree; created once in the constructor and refilled by every
	 * loadTree call.
	 */
	protected FileTreeNode3 rootNode = null;

	/**
	 * The root is built with isLoaded true, selectable false and hasChildren false, so its
	 * children come only from loadTree, never from lazy loading.
	 */
	public BackupSourceTree()
	{
		// we need root node to display all available paths
		rootNode = createNode(null, null, FileIcons.serverIcon, UIRes.res.getMessage(
				"BACKUP_SERVER"), true, false, false, true);
	}

    /**
     * Returns null only when rootNode is missing; otherwise it returns rootNode, with no children
     * when the server lists nothing or the call failed.
     */
    protected final FileTreeNode loadTree()
    {
        if (rootNode == null) {
            return null;
        }
        // Clearing first lets loadTree run again as a refresh without duplicating nodes.
        rootNode.removeAllChildren();

        // list all backup sources
        Collection result = listBackupSources();
        if (result == null || result.size() <= 0) {
            return rootNode;
        }
        BackupFile networkRoot = null;
        Iterator iter = result.iterator();
        while (iter.hasNext())
        {
            Object nextObj = iter.next();
            // Entries that are not BackupFile objects are skipped without notice.
            if (!(nextObj instanceof BackupFile)) {
                continue;
            }
            // network root will be processed at the end to combine all network source paths
            // with the source root level file/folders
            if ("\\\\".equals(((BackupFile)nextObj).getClientPath())) {
                networkRoot = ((BackupFile)nextObj);
                continue;
            }
            // regular server processing
            addServerNode((BackupFile)nextObj);
        }
        // add the entries below each network path
        addChildNodes(networkRoot);
        return rootNode;
    }

    // --------------------------------------------
    // Server calls

	protected Collection listBackupSources()
    {
        // Stays null when the server call throws, so loadTree treats a failure like an empty
        // listing once the message dialog has been shown.
        Collection result = null;
        try
        {
            result = FileTreeNode3.listBackupFiles(currentSet, "");
        }
        catch(RuntimeException ex) {
            ActionHandler4.showInfoDialog(this, ex.getMessage());
        }
        return result;
	}

	/**
	 * Adds a new root server node.
	 */
	protected void addServerNode(BackupFile bkFile)
	{
		// No node is added without both a root and a file.
		if (rootNode == null || bkFile == null) {
			return;
		}
        // Nodes are selectable only when a set is chosen and its base path is non-empty.
        boolean selectable = false;
        if (currentSet != null && !"".equals(currentSet.getBasePath()))
        {
            selectable = true;
        }
		// newNode's parameters are named (selectable, browsable, hasChildren) but createNode
		// receives them as (containsFolders, selectable, hasChildren). So the first true here
		// means containsFolders, and the computed flag becomes the node's selectable flag.
		FileTreeNode3 newNode = newNode(bkFile, currentSet, FileIcons.getRootIconForPath(
				bkFile.getClientPath()), bkFile.getClientPath(), true,
				selectable, true);
        if (newNode == null) {
            return;
        }
        newNode.addLazyChild();
		rootNode.add(newNode);
	}

    /**
     * Matches addServerNode except for label and icon. If the client path exists on this machine,
     * its local display name is used; the icon comes from getNetworkIconForPath. The node still
     * goes directly under rootNode.
     */
    protected final void addFileNode(BackupFile bkFile)
    {
        if (rootNode == null || bkFile == null) {
            return;
        }
        String fullPath = bkFile.getClientPath();
        // The existence test runs on the local file system, so a path not reachable here keeps its
        // raw client path as the label.
        File testFile = new File(fullPath);
        if (testFile.exists()) {
            fullPath = FileIcons.getDisplayName(testFile);
        }
        boolean selectable = false;
        if (currentSet != null && !"".equals(currentSet.getBasePath()))
        {
            selectable = true;
        }
        FileTreeNode3 newNode = newNode(bkFile, currentSet, FileIcons.getNetworkIconForPath(
                bkFile.getClientPath()), fullPath, true,
                selectable, true);
        if (newNode == null) {
            return;
        }
        newNode.addLazyChild();
        rootNode.add(newNode);
    }


	/**
	 * Flattens two levels below the network root and adds only the second level as top-level
	 * nodes. For example, if the root has children A and B, A holds A1 and A2, and B holds
	 * nothing, the tree gains A1 and A2. A and B themselves are never shown.
	 */
	protected final void addChildNodes(BackupFile root)
	{
        // no need to add child nodes when root is not specified
        if (root == null) {
            return;
        }
        Collection result = listChildren(root);
        if (result == null || result.size() <= 0) {
            return;
        }
        // go through all top level network path, and combine the second level children
        ArrayList contents = new ArrayList();
        Iterator iter = result.iterator();
        while (iter.hasNext())
        {
            Object nextObj = iter.next();
            if (!(nextObj instanceof BackupFile)) {
                continue;
            }
            // list it's children also, adding to contents
            Collection children = listChildren((BackupFile)nextObj);
            // A failed or empty listing for one entry is skipped; the other entries still
            // contribute.
            if (children != null && children.size() > 0) {
                contents.addAll(children);
            }
        }
        if (contents.isEmpty()) {
            return;
        }
        // now add all these nodes to the root
        for (int i=0;i<contents.size();i++)
        {
            Object nextObj = contents.get(i);
            if (!(nextObj instanceof BackupFile)) {
                continue;
            }
            addFileNode((BackupFile)nextObj);
        }
        return;
	}

    /**
     * Overridable factory; every node in this class, the root included, is built through it, so a
     * subclass can supply its own node type.
     */
    protected FileTreeNode3 createNode(BackupFile backupFile, CopyConfig currentSet,
        Icon icon, String displayName, boolean containsFolders, boolean selectable,
        boolean hasChildren, boolean isLoaded)
	{
		return new FileTreeNode3(backupFile, currentSet, icon, displayName,
										containsFolders, selectable, hasChildren,
										isLoaded);
	}

    /**
     * Always passes isLoaded false, so nodes made here start unloaded, unlike the root.
     */
    protected final FileTreeNode3 newNode(
		BackupFile backupFile, CopyConfig curSet, Icon icon, String displayTxt,
		boolean selectable, boolean browsable, boolean hasChildren)
	{
		return createNode(backupFile, curSet, icon, displayTxt,
						selectable, browsable, hasChildren, false);
	}

	/**
	 * Like listBackupSources, this returns null after showing the error when the server call
	 * throws.
	 */
	protected Collection listChildren(BackupFile bkFile)
	{
        Collection list = null;
        try
        {
            list = FileTreeNode3.listChildFiles(currentSet, bkFile);
        }
        catch(RuntimeException ex) {
            ActionHandler4.showInfoDialog(this, ex.getMessage());
        }
        return list;
	}

	/**
	 * Passes the flag on to the root node as well, when one exists.
	 */
	public void setSearchable(boolean flag)
    {
        super.setSearchable(flag);
        if (rootNode != null) {
            rootNode.setSearchable(flag);
        }
	}
}
