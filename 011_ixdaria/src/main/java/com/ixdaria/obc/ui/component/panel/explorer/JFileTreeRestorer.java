/*
 * Builds a restore tree under one server node. buildRootNode clears that node, lists the top-level
 * backup entries and adds one lazily expandable child for each. The entry whose path is two
 * backslashes is held aside, and only the entries two levels below it are added, with display
 * labels. Nodes come from the overridable createNode, and listings come from loadServerEntries and
 * loadChildEntries using backupSet. Whether a node allows restore depends on hasRestoreSupport.
 * setTreeEnabled also toggles the server node.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * <b>The main file/folder explorer which is a JTree extended class.</b>
 * <p>
 * This JTree component renders all folders under the root nodes.
 * <p>
 */

public class JFileTreeRestorer extends JTreeRestorer
{
	/**
	 * Created once in the constructor; each buildRootNode call replaces its children.
	 */
	protected FileObjectNode serverNode = null;

	/**
	 * Constructs file restorer object of type JTree with a root node
	 */
	public JFileTreeRestorer()
	{
		super();
		
		// This title node has no entry or collector, carries the BACKUP_SERVER label and passes
		// isForTitle as true.
		serverNode = createNode(null, null, IconFactory.SERVER_ICON, Messages.resources.getMessage("BACKUP_SERVER"), true, false, false, true);

		jExplorerTree.setCellRenderer(new JFileTreeRestorer$FileTreeRestorerCellRenderer());
	}

	protected ExplorerNode2 buildRootNode()
	{
		if (serverNode == null)
			return null;        // failure

		// Clearing first stops repeated builds from duplicating entries.
		serverNode.removeAllChildren();

		Collection entries = loadServerEntries();

		if (entries == null || entries.size() <= 0)
			return serverNode;   // nothing to do

		BackupFile rootEntry = null;

		for (Iterator iter = entries.iterator(); iter.hasNext();)
		{
			Object o = iter.next();

			if (!(o instanceof BackupFile))
				continue;

			BackupFile entry = (BackupFile)o;

			// If several entries have this path, only the last one is kept.
			if ("\\\\".equals(entry.getFullPath()))
			{
				rootEntry = entry;

				continue;
			}

			addEntryNode(entry);
		}

		// A null rootEntry makes this a no-op.
		addChildEntryNodes(rootEntry);

		return serverNode;
	}

	protected Collection loadServerEntries()
	{
		return FileObjectNode.listDirectory(backupSet, "", "");
	}

	protected boolean hasRestoreSupport()
	{
		// Restore is always supported when backupSet exists and its additional paths are not
		// empty. Otherwise it needs a backup context whose version does not compare below 5.5.4.0.
		if (backupSet == null || "".equals(backupSet.getAdditionalPaths()))
		{
			BackupContext about = AppContext.getBackupContext();

			if (about == null || BackupItemNode.compareVersions(about.getVersion(), "5.5.4.0") < 0)
			{
				// requires version 5.5.4.0 or later
				return false;
			}
		}

		return true;
	}

	protected void addEntryNode(BackupFile entry)
	{
		if (serverNode == null || entry == null)
			return ;

		// The label is the raw full path, and hasRestoreSupport is evaluated again for each entry.
		FileObjectNode n = createNode(entry, backupSet, IconFactory.getPathIcon(entry.getFullPath()), entry.getFullPath(), true, hasRestoreSupport(), true);

		if (n == null)
			return ;

		// A placeholder child makes the node expandable before its real listing is loaded.
		n.addLazyChild();

		serverNode.add(n);
	}

	protected void addEntryNodeWithLabel(BackupFile entry)
	{
		if (serverNode == null || entry == null)
			return ;

		String fullPath = entry.getFullPath();

		File f = new File(fullPath);
		// Only paths that exist locally get the system display name; others keep the full path as
		// their label.
		if (f.exists())
		{
			fullPath = IconFactory.getDisplayName(f);
		}

		FileObjectNode n = createNode(entry, backupSet, IconFactory.getEntryIcon(entry.getFullPath()), fullPath, true, hasRestoreSupport(), true);

		if (n == null)
			return ;

		n.addLazyChild();

		serverNode.add(n);
	}

	protected void addChildEntryNodes(BackupFile entry)
	{
		if (entry == null)
			return ;

		Collection entries = loadChildEntries(entry);

		if (entries == null || entries.size() <= 0)
			return ;   // nothing to do

		// The children themselves are never added, only their children, so the nodes appear two
		// levels below the held-back entry.
		ArrayList grandChildEntries = new ArrayList();

		for (Iterator iter = entries.iterator(); iter.hasNext();)
		{
			Object o = iter.next();
			
			if (!(o instanceof BackupFile))
				continue;

			BackupFile childEntry = (BackupFile)o;
			
			Collection ce = loadChildEntries(childEntry);
			
			if (ce != null && ce.size() > 0)
			{
				grandChildEntries.addAll(ce);
			}
		}
		
		if (grandChildEntries.isEmpty())
		{
			// no child entries at all!
			return;
		}
		
		// The loop bound is the list size, so next() is called exactly once per element.
		Iterator iter = grandChildEntries.iterator();
		
		for (int i = 0; i < grandChildEntries.size(); i++)
		{
			Object o = iter.next();

			if (o instanceof BackupFile)
			{
				BackupFile childEntry = (BackupFile)o;
				
				addEntryNodeWithLabel(childEntry);
			}
		}

		return ;
	}
	
	/**
	 * Passes isForTitle as false.
	 */
	protected FileObjectNode createNode(BackupFile entry, BackupPathCollector pathCollector, Icon icon, String path, boolean fileOnly, boolean isFileEnabled, boolean showDrives)
	{
		return createNode(entry, pathCollector, icon, path, fileOnly, isFileEnabled, showDrives, false);
	}
	
	/**
	 * Every node is created here, so subclasses can override this to substitute their own node
	 * type.
	 */
	protected FileObjectNode createNode(BackupFile entry, BackupPathCollector pathCollector, Icon icon, String path, boolean fileOnly, boolean isFileEnabled, boolean showDrives, boolean isForTitle)
	{
		return new FileObjectNode(entry, pathCollector, icon, path, fileOnly, isFileEnabled, showDrives, isForTitle);
	}

	protected Collection loadChildEntries(BackupFile entry)
	{
		return FileObjectNode.listDirectory(backupSet, entry);
	}

	public void setTreeEnabled(boolean isEnabled)
	{
		super.setTreeEnabled(isEnabled);

		if (serverNode != null)
			serverNode.setNodeEnabled(isEnabled);
	}
}
