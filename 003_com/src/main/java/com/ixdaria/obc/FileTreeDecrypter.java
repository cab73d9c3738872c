/*
 * File tree whose root item is a DecryptSetOptions built from the shared ServerMode context.
 * setRootItem creates the root from a server, and setFilter replaces it with a fresh copy limited
 * to a base path and then reloads the tree. Listing goes through DirectoryTreeNode, and nodes
 * receive the root options only when they are a DecryptSetOptions.
 */
package com.ixdaria.obc;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Collection;

import javax.swing.Icon;

public class FileTreeDecrypter extends BackupSourceTree
{
    public static final boolean debug= "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileTreeDecrypter.debug") );

	public FileTreeDecrypter(){ super(); }

	public final DecryptSetOptions getDecrypterFileSystem(){ return (rootItem instanceof DecryptSetOptions ? (DecryptSetOptions)rootItem : null); }

	public final void setBackupSet(BackupSet set){}

	public final void setRootItem(ServerInfo3 server)
	{
		rootItem = new DecryptSetOptions(ServerMode.getContext(), server);
	} 

	public final void setFilter(String basePath)
	{
		// Nothing happens unless the root is a DecryptSetOptions and basePath is non-null. The
		// root is rebuilt from the old options instead of being changed in place.
		if(rootItem == null || (! (rootItem instanceof DecryptSetOptions)) || basePath == null) 
			return;

		rootItem = new DecryptSetOptions(ServerMode.getContext(), ((DecryptSetOptions)rootItem).getOptions());

		((DecryptSetOptions)rootItem).setBasePath(basePath);

		reloadTree();
	} 

	protected final Collection listChildren(BackupFile filter) 
	{
		Collection collection= null;

		try
		{
			collection = DirectoryTreeNode.listDirectories(rootItem, filter);
		}
		catch( RuntimeException e )
		{
			// A RuntimeException is shown to the user, and the method then returns null instead of
			// a collection.
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}

		return collection;
	}

	protected final Collection getSelectedFiles()
	{
		Collection collection = null;
		try
		{
			collection = DirectoryTreeNode.listDirectoriesByName(rootItem, "");
		}
		catch(RuntimeException e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		return collection;
	}

	protected FileTreeNode3 createNode(BackupFile file, CopyConfig selection, Icon icon, String label, boolean selected, boolean intermediate, boolean leaf, boolean loaded) 
	{
		return new DirectoryTreeNode(file, (selection instanceof DecryptSetOptions ? (DecryptSetOptions)selection : null), icon, label, selected, intermediate, leaf, loaded );
	}

	protected final void showProperties(FileTreeNode node)
	{
		String path = "";

		Object ref = node.getUserObject();
		if (ref instanceof BackupFile) path = ((BackupFile)ref).getClientPath();

		Container top = getTopLevelAncestor();
			  // The properties dialog needs a Dialog or Frame owner, so under any other top-level
			  // container no dialog opens. The node is refreshed either way.
			  if     (top instanceof Dialog) (new ItemEditDialog((Dialog)top, getDecrypterFileSystem(), path)).setVisible(true);
		else if (top instanceof Frame)  (new ItemEditDialog((Frame)top,  getDecrypterFileSystem(), path)).setVisible(true);

		refreshNode(node);
     }
}
