/*
 * Builds the explorer tree nodes for backup entries. From each entry it works out the display
 * date, size, icon, label and the folder, visible and expandable flags. The three-argument
 * constructor first runs the entry constructor for the date and size text, then derives the other
 * fields from the entry, the job handler and the parent path. populate lists the children of this
 * node's entry, links each child to that entry as its parent, and wraps it in a child node that
 * carries the same job handler and this entry's full path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.FileDateUtils;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.afc.util.SizeFormatter;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

public class BackupItemNode extends ExplorerNode
{
	/**
	 * Stays empty unless the entry is a file or file system object with a known date.
	 */
	protected String dateText = "";
	protected String sizeText = "";

	/**
	 * Set on the nodes of a cluster's tree, where only its servers and machines are shown; the
	 * children take it on.
	 */
	protected boolean clusterMode = false;

	public BackupItemNode()
	{
		super();
	}

	public BackupItemNode(FileEntry fileEntry)
	{
		super(fileEntry);

		if (fileEntry != null)
		{
			if (fileEntry.isFile() || fileEntry.isFileSystemObject())
			{
				Date date = FileDateUtils.getFileDate(fileEntry);
				if (date != null)
				{
					dateText = DateFormatter.format(date, FontDefaults.getDateFormat());
				}
			}

			if (fileEntry.isFile())
			{
				try
				{
					// The original size is held as a string. Any parse failure, such as a
					// non-numeric value, shows "-" instead of a size.
					long size = Long.parseLong(fileEntry.getActualOrgFileSize());
					sizeText = SizeFormatter.format(size);
				}
				catch (Exception e)
				{
					sizeText = "-";
				}
			}
		}
	}

	public BackupItemNode(FileEntry fileEntry, RestoreFileSet jobHandler, String parentPath)
	{
		this(fileEntry);
		this.jobHandler = jobHandler;

		folder = !fileEntry.isFile();

		// When the job's backup set exists but is disabled, a file system object is not treated as
		// a folder. It then takes the icon branch chosen by its link target type.
		if (folder && fileEntry.isFileSystemObject())
		{
			BackupSet backupSet = AppContext.getBackupContext().getBackupSetManager().getBackupSet(jobHandler.getJobName());
			if (backupSet != null && !backupSet.isEnabled())
			{
				folder = false;
			}
		}

		// target type 0 means the entry is not a link
		if (folder || (fileEntry.getFileSystemObjectTargetType() == 0))
		{
			if (parentPath == null || parentPath.equals(""))
			{
				icon = IconFactory.getDefaultIcon(fileEntry.getFullPath());
			}
			else
			{
				icon = IconFactory.getNodeIcon(fileEntry.getFullPath());
			}
		}
		else
		{
			icon = IconFactory.getFileIcon(fileEntry.getFullPath());
		}

		// If stripping the parent prefix leaves nothing, the full path is shown as the label.
		text = stripPathPrefix(fileEntry.getFullPath(), parentPath);
		if ("".equals(text))
		{
			text = fileEntry.getFullPath();
		}

		BackupContext context = AppContext.getBackupContext();
		// Unchecked entries are always visible. The version check compares the dot-separated
		// components numerically.
		visible = (!folder || (context != null && compareVersions(context.getVersion(), "5.5.4.0") >= 0) || (jobHandler != null && !"".equals(jobHandler.getBackupJob())));

		// Only folders that are not file system objects can be expanded.
		expandable = (!fileEntry.isFileSystemObject() && folder);
	}

	public BackupItemNode(FileEntry fileEntry, RestoreFileSet jobHandler, Icon icon, String label,
	                      boolean checked, boolean visible, boolean expandable)
	{
		this(fileEntry);
		this.jobHandler = jobHandler;
		this.icon = icon;
		this.text = label;
		this.folder = checked;
		this.visible = visible;
		this.expandable = expandable;
	}

	public BackupItemNode(FileEntry fileEntry, RestoreFileSet jobHandler, Icon icon, String label,
	                      boolean checked, boolean visible, boolean expandable, boolean childrenLoaded)
	{
		this(fileEntry, jobHandler, icon, label, checked, visible, expandable);
		this.childrenAdded = childrenLoaded;
	}

	public String getDateText()
	{
		return dateText;
	}

	public String getSizeText()
	{
		return sizeText;
	}

	static int compareVersions(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			String p = i < x.length ? x[i].trim() : "0";
			String q = i < y.length ? y[i].trim() : "0";
			int c;
			try
			{
				c = Long.valueOf(p).compareTo(Long.valueOf(q));
			}
			catch (NumberFormatException e)
			{
				c = p.compareTo(q);
			}
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}

	protected ExplorerNode2 createChild(Object data, boolean isParent)
	{
		if (!(data instanceof FileEntry))
		{
			// Data that is not a FileEntry gets a blank node with no entry.
			return new BackupItemNode();
		}
		return createChildNode((FileEntry) data);
	}

	protected BackupItemNode createChildNode(FileEntry data)
	{
		// With no entry on this node, the parent path stays empty, so the child gets the default
		// icon and keeps its full path as the label.
		String parentPath = "";
		if (userObject instanceof FileEntry)
		{
			parentPath = ((FileEntry) userObject).getFullPath();
		}
		return new BackupItemNode(data, jobHandler, parentPath);
	}

	protected void populate()
	{
		if (!(userObject instanceof FileEntry))
		{
			return;
		}

		Collection _children = listChildrenOf((FileEntry) userObject);

		// A null or empty listing adds no children.
		if (_children == null || _children.size() <= 0)
		{
			return;
		}

		Iterator itr = _children.iterator();
		while (itr.hasNext())
		{
			Object item = itr.next();
			if (!(item instanceof FileEntry))
			{
				continue;
			}
			((FileEntry) item).setBfParent((FileEntry) userObject);
			add(createChildNode((FileEntry) item));
		}
	}
}
