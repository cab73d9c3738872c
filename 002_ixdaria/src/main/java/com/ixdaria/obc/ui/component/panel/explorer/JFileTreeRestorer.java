package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

public class JFileTreeRestorer extends JTreeRestorer
{
	protected BackupItemNode serverNode = null;

	public JFileTreeRestorer()
	{
		this.serverNode = createRestorerNode(null, null, IconFactory.SERVER_ICON, Messages.bundle.getMessage("BACKUP_SERVER"), true, false, false, true);

		this.jExplorerTree.setCellRenderer(new JFileTreeRestorer$FileTreeRestorerCellRenderer());
	}

	/**
	 * Children are cleared and rebuilt on every call. With no records, the server node is returned
	 * empty.
	 */
	protected ExplorerNode2 createRootNode()
	{
		if (this.serverNode == null)
		{
			return null;
		}

		this.serverNode.removeAllChildren();

		Collection records = fetchServerRecords();
		if ((records == null) || (records.size() <= 0))
		{
			return this.serverNode;
		}

		FileEntry rootEntry = null;

		for (Object record : records)
		{
			if ((record instanceof FileEntry))
			{
				FileEntry entry = (FileEntry) record;

				// The entry whose path is a bare "\\" is not shown itself. Its grandchildren are
				// added instead, and if several such entries appear the last one is used.
				if ("\\\\".equals(entry.getFullPath()))
				{
					rootEntry = entry;
				} 
				else
				{
					addServerEntry(entry);
				}

			} 
		}
		addChildEntries(rootEntry);

		return this.serverNode;
	}


	protected Collection fetchServerRecords()
	{
		return BackupItemNode.listDirectory(this.restoreFileSet, "", "");
	}

	protected boolean isNewServerVersion()
	{
		if ((this.restoreFileSet != null) && (!"".equals(this.restoreFileSet.getBackupJob())))
		{
			return true;
		}
		BackupContext context = AppContext.getBackupContext();
		if ((context != null) && (BackupItemNode.compareVersions(context.getVersion(), "5.5.4.0") >= 0))
		{
			return true;
		}
		return false;
	}

	protected void addServerEntry(FileEntry entry)
	{
		if ((this.serverNode == null) || (entry == null))
		{
			return;
		}
		BackupItemNode node = createEntryNode(entry, this.restoreFileSet, IconFactory.getDriveIcon(entry.getFullPath()), entry.getFullPath(), true, isNewServerVersion(), true);

		if (node == null)
		{
			return;
		}

		node.addLazyChild();

		this.serverNode.add(node);
	}

	protected void addFileSystemEntry(FileEntry entry)
	{
		if ((this.serverNode == null) || (entry == null))
		{
			return;
		}
		String label = entry.getFullPath();

		File file = new File(label);
		// The local display name is used only when the path exists on this machine. Otherwise the
		// stored full path is shown.
		if (file.exists())
		{
			label = IconFactory.getDisplayName(file);
		}
		BackupItemNode node = createEntryNode(entry, this.restoreFileSet, IconFactory.getNodeIcon(entry.getFullPath()), label, true, isNewServerVersion(), true);

		if (node == null)
		{
			return;
		}

		node.addLazyChild();

		this.serverNode.add(node);
	}

	/**
	 * This goes two levels down: the children of each child are what get added under the server
	 * node.
	 */
	protected void addChildEntries(FileEntry entry)
	{
		if (entry == null) return;
		Collection children = fetchChildRecords(entry);
		if ((children == null) || (children.size() <= 0))
		{
			return;
		}

		ArrayList grandChildEntries = new ArrayList();
		for (Object record : children)
		{
			if (!(record instanceof FileEntry)) {
				continue;
			}
			FileEntry child = (FileEntry) record;
			Collection grandChildren = fetchChildRecords(child);
			if ((grandChildren == null) || (grandChildren.size() <= 0)) {
				continue;
			}
			grandChildEntries.addAll(grandChildren);
		}

		if (grandChildEntries.isEmpty())
			return;
		for (int i = 0; i < grandChildEntries.size(); i++)
		{
			Object record = grandChildEntries.get(i);
			if (!(record instanceof FileEntry))
				continue;
			addFileSystemEntry((FileEntry) record);
		}
	}

	protected BackupItemNode createRestorerNode(FileEntry entry, RestoreFileSet fileSet, Icon icon, String label, boolean folder, boolean visible, boolean expandable, boolean childrenLoaded)
	{
		return new BackupItemNode(entry, fileSet, icon, label, folder, visible, expandable, childrenLoaded);
	}

	protected BackupItemNode createEntryNode(FileEntry entry, RestoreFileSet fileSet, Icon icon, String label, boolean folder, boolean visible, boolean expandable)
	{
		return createRestorerNode(entry, fileSet, icon, label, folder, visible, expandable, false);
	}

	protected Collection fetchChildRecords(FileEntry entry)
	{
		return BackupItemNode.listChildren(this.restoreFileSet, entry);
	}

	public void setTreeEnabled(boolean isEnabled)
	{
		super.setTreeEnabled(isEnabled);
		if (this.serverNode != null)
			this.serverNode.setEnabled(isEnabled);
	}
}
