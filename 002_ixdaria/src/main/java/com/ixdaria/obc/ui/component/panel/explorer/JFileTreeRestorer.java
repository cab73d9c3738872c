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

		Collection localCollection = fetchServerRecords();
		if ((localCollection == null) || (localCollection.size() <= 0))
		{
			return this.serverNode;
		}

		FileEntry localFileEntry = null;

		for (Object localObject1 : localCollection)
		{
			if ((localObject1 instanceof FileEntry))
			{
				FileEntry localFileEntry1 = (FileEntry) localObject1;

				// The entry whose path is a bare "\\" is not shown itself. Its grandchildren are
				// added instead, and if several such entries appear the last one is used.
				if ("\\\\".equals(localFileEntry1.getFullPath()))
				{
					localFileEntry = localFileEntry1;
				} 
				else
				{
					addServerEntry(localFileEntry1);
				}

			} 
		}
		addChildEntries(localFileEntry);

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
		BackupContext localBackupContext = AppContext.getBackupContext();
		if ((localBackupContext != null) && (BackupItemNode.compareVersions(localBackupContext.getVersion(), "5.5.4.0") >= 0))
		{
			return true;
		}
		return false;
	}

	protected void addServerEntry(FileEntry paramFileEntry)
	{
		if ((this.serverNode == null) || (paramFileEntry == null))
		{
			return;
		}
		BackupItemNode localBackupItemNode = createEntryNode(paramFileEntry, this.restoreFileSet, IconFactory.getDriveIcon(paramFileEntry.getFullPath()), paramFileEntry.getFullPath(), true, isNewServerVersion(), true);

		if (localBackupItemNode == null)
		{
			return;
		}

		localBackupItemNode.addLazyChild();

		this.serverNode.add(localBackupItemNode);
	}

	protected void addFileSystemEntry(FileEntry paramFileEntry)
	{
		if ((this.serverNode == null) || (paramFileEntry == null))
		{
			return;
		}
		String str = paramFileEntry.getFullPath();

		File localFile = new File(str);
		// The local display name is used only when the path exists on this machine. Otherwise the
		// stored full path is shown.
		if (localFile.exists())
		{
			str = IconFactory.getDisplayName(localFile);
		}
		BackupItemNode localBackupItemNode = createEntryNode(paramFileEntry, this.restoreFileSet, IconFactory.getNodeIcon(paramFileEntry.getFullPath()), str, true, isNewServerVersion(), true);

		if (localBackupItemNode == null)
		{
			return;
		}

		localBackupItemNode.addLazyChild();

		this.serverNode.add(localBackupItemNode);
	}

	/**
	 * This goes two levels down: the children of each child are what get added under the server
	 * node.
	 */
	protected void addChildEntries(FileEntry paramFileEntry)
	{
		if (paramFileEntry == null) return;
		Collection localCollection = fetchChildRecords(paramFileEntry);
		if ((localCollection == null) || (localCollection.size() <= 0))
		{
			return;
		}

		ArrayList localArrayList = new ArrayList();
		for (Object localObject : localCollection)
		{
			if (!(localObject instanceof FileEntry)) {
				continue;
			}
			FileEntry localFileEntry = (FileEntry) localObject;
			Collection localCollection1 = fetchChildRecords(localFileEntry);
			if ((localCollection1 == null) || (localCollection1.size() <= 0)) {
				continue;
			}
			localArrayList.addAll(localCollection1);
		}

		if (localArrayList.isEmpty())
			return;
		for (int i = 0; i < localArrayList.size(); i++)
		{
			Object localObject = localArrayList.get(i);
			if (!(localObject instanceof FileEntry))
				continue;
			addFileSystemEntry((FileEntry) localObject);
		}
	}

	protected BackupItemNode createRestorerNode(FileEntry paramFileEntry, RestoreFileSet paramRestoreFileSet, Icon paramIcon, String paramString, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
	{
		return new BackupItemNode(paramFileEntry, paramRestoreFileSet, paramIcon, paramString, paramBoolean1, paramBoolean2, paramBoolean3, paramBoolean4);
	}

	protected BackupItemNode createEntryNode(FileEntry paramFileEntry, RestoreFileSet paramRestoreFileSet, Icon paramIcon, String paramString, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
	{
		return createRestorerNode(paramFileEntry, paramRestoreFileSet, paramIcon, paramString, paramBoolean1, paramBoolean2, paramBoolean3, false);
	}

	protected Collection fetchChildRecords(FileEntry paramFileEntry)
	{
		return BackupItemNode.listChildren(this.restoreFileSet, paramFileEntry);
	}

	public void setTreeEnabled(boolean paramBoolean)
	{
		super.setTreeEnabled(paramBoolean);
		if (this.serverNode != null)
			this.serverNode.setEnabled(paramBoolean);
	}
}
