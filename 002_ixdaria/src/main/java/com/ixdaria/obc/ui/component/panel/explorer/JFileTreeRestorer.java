/*
 * Builds the restore-side tree from records listed on the backup server. The single `serverNode`,
 * created in the constructor, is cleared and refilled on each `createRootNode` call. Each
 * top-level `FileEntry` record becomes a lazy child with a drive icon. The record whose full path
 * is "\\" is handled differently: its grandchildren are flattened in as extra top-level nodes by
 * `addChildEntries`. Subclasses can change how records are fetched and nodes created by overriding
 * `fetchServerRecords`, `fetchChildRecords`, `createRestorerNode` and `createEntryNode`.
 */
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
import java.awt.Component;
import java.awt.Font;
import javax.swing.JTree;

public class JFileTreeRestorer extends JTreeRestorer
{
	protected BackupItemNode serverNode = null;

	public JFileTreeRestorer()
	{
		// The server node has no entry and no file set; it is only a labelled container for the
		// listed records.
		this.serverNode = createRestorerNode(null, null, IconFactory.SERVER_ICON, Messages.bundle.getMessage("BACKUP_SERVER"), true, false, false, true);

		this.jExplorerTree.setCellRenderer(new FileTreeRestorerCellRenderer());
	}

	protected ExplorerNode2 createRootNode()
	{
		if (this.serverNode == null)
		{
			return null;
		}

		// Clearing first keeps repeated calls from adding the same records twice.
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

				// If several records have this path, the last one is used.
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
		// Runs after the loop, so the flattened nodes follow the ordinary top-level entries.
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

		// When a local file exists at the recorded path, its display name replaces the raw path as
		// the label.
		File file = new File(label);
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
	 * Only the grandchildren of `entry` become nodes. For example, if `entry` has children A and
	 * B, and A holds A1 and A2, then A1 and A2 are added under `serverNode` and A is not.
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

	/**
	 * Passes false for the last flag, so entry nodes start with their children not yet loaded.
	 */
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

	public static class FileTreeRestorerCellRenderer extends ExplorerTreeCellRenderer
	{
		protected FileTreeRestorerCellRenderer()
		{
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			// The renderer's tooltip is set, then copied onto the tree, so the tree carries the
			// tooltip of the cell rendered last.
			super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

			if ((value instanceof ExplorerNode2))
			{
				ExplorerNode2 node = (ExplorerNode2) value;
				Object userObject = node == null ? null : node.getUserObject();
				if ((userObject != null) && ((userObject instanceof FileEntry)))
				{
					FileEntry entry = (FileEntry) userObject;

					if (entry.isFileSystemObject())
					{
						// Example: a node shown as "docs" whose target is "/data/docs" gets the
						// tooltip "docs -> /data/docs".
						String tooltip = new StringBuffer("").append(node.toString()).append(" -> ").append(entry.getFileSystemObjectTargetCanonicalPath()).toString();

						setToolTipText(tooltip);
					}

				}

			}

			String treeTooltip = getToolTipText();
			tree.setToolTipText(treeTooltip);

			return this;
		}

		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean isSelected)
		{
			super.updateCell(node, font, isSelected);

			// Deleted items keep their normal rendering but with a disabled, greyed label.
			if (((node instanceof BackupItemNode)) && (((BackupItemNode) node).isDeleted()))
			{
				this.jTextLabel.setEnabled(false);
			}
			return this;
		}
	}
}
