/*
 * Base Swing tree node for the explorer panels. It wraps a user object, usually a File, together
 * with an icon, a label and display flags, and answers path-based selection questions through the
 * attached BackupSet. Children are filled lazily: loadChildren clears the node once and calls the
 * subclass populateChildren, then gives each lazy, expandable child a DummyNode so the tree draws
 * an expand handle before that child is opened. A separate path, addChildren, pages through the
 * loaded children and then through nodes that createChild builds from a sorted file listing, which
 * loadFiles fetches only once.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.UIResources;
import com.ixdaria.afc.util.FileSortUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.obc.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ExplorerTreeNode extends DefaultMutableTreeNode
{
	protected Icon icon = null;
	protected String label = "";
	protected boolean expandable = false;
	protected boolean selectable = true;
	protected boolean visible = true;
	/**
	 * When true, loadChildren builds the children on demand; when false, loadChildren does
	 * nothing.
	 */
	protected boolean lazy = false;
	protected boolean locked = false;
	/**
	 * Set after loadChildren has run, so later calls neither rebuild nor discard the existing
	 * children.
	 */
	protected boolean loaded = false;
	/**
	 * Set after loadFiles has run, even when the listing was null, so a node lists its directory
	 * at most once.
	 */
	protected boolean listed = false;
	protected File[] files = null;
	protected BackupSet fileOps = null;

	public ExplorerTreeNode()
	{
		super();
	}

	public ExplorerTreeNode(Object userObject)
	{
		super(userObject);
	}

	/**
	 * File nodes take their icon and label from UIResources and are always both selectable and
	 * lazy.
	 */
	public ExplorerTreeNode(File file, BackupSet fileOps, boolean expandable, boolean visible)
	{
		super(file);
		this.fileOps = fileOps;
		this.icon = UIResources.getIcon(file);
		this.label = UIResources.getDisplayName(file);
		this.expandable = expandable;
		this.selectable = true;
		this.visible = visible;
		this.lazy = true;
	}

	public ExplorerTreeNode(Object userObject, BackupSet fileOps, Icon icon, String label,
			boolean expandable, boolean selectable, boolean visible, boolean lazy)
	{
		this(userObject);
		this.fileOps = fileOps;
		this.icon = icon;
		this.label = label;
		this.expandable = expandable;
		this.selectable = selectable;
		this.visible = visible;
		this.lazy = lazy;
	}

	public Icon getIcon()
	{
		return this.icon;
	}

	/**
	 * Gives null unless the user object is a File. Every path check below treats a null or empty
	 * path as no match.
	 */
	protected String getFilePath()
	{
		if ((this.userObject == null) || (!(this.userObject instanceof File)))
		{
			return null;
		}
		return ((File) this.userObject).getPath();
	}

	/**
	 * Packs the flags as bit 1 for hidden and bit 2 for writable. Hidden alone gives 1, writable
	 * alone gives 2, both give 3 and neither gives 0.
	 */
	protected static int combineFlags(boolean hidden, boolean writable)
	{
		if (writable)
		{
			return hidden ? 3 : 2;
		}
		return hidden ? 1 : 0;
	}

	protected int getCheckState()
	{
		return combineFlags(isHidden(), isWritable());
	}

	public boolean isExpandable()
	{
		return this.expandable;
	}

	/**
	 * False when there is no BackupSet or no usable path. Otherwise it asks the BackupSet whether
	 * the file passes its selection filter.
	 */
	public boolean hasFile()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return false;
		}
		return this.fileOps.matchesSelectionFilter(new File(path));
	}

	protected boolean isWritable()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return false;
		}
		return this.fileOps.isIncludedPath(path);
	}

	public boolean isSelectable()
	{
		return this.selectable;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	protected boolean isHidden()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return false;
		}
		return this.fileOps.isSelectedPath(path);
	}

	/**
	 * Returns null for a null base or when any Throwable is raised. With no WindowsUtil, or for a
	 * path that is not a library, it is a plain listFiles. For a library, it returns one File for
	 * each folder the library reports.
	 */
	public static File[] listChildFiles(File base)
	{
		File[] rtn = null;
		if (base == null)
		{
			return rtn;
		}

		try
		{
			WindowsUtil wu = AppInfo.getWindowsUtil();
			if (wu == null)
			{
				return base.listFiles();
			}
			String path = base.getPath();
			if (!wu.isLibrary(path))
			{
				// this is not a library
				return base.listFiles();
			}

			ArrayList pathList = new ArrayList();
			wu.getLibraryFolders(pathList, path);

			rtn = new File[pathList.size()];
			for (int i = 0; i < pathList.size(); i++)
			{
				rtn[i] = new File(pathList.get(i).toString());
			}

			return rtn;
		}
		catch (Throwable t)
		{
			// library folders could not be read
			return null;
		}
	}

	/**
	 * Triggers the one-time listing, so the first call may read the file system. A missing listing
	 * counts as 0.
	 */
	public int getFileCount()
	{
		loadFiles();
		return this.files == null ? 0 : this.files.length;
	}

	/**
	 * Returns -1 for a null collection, a negative offset, or an n of zero or less; otherwise it
	 * returns the file count from addFileNodes. For example, with 3 loaded children, offset 1 and
	 * n 5, children 1 and 2 are added, then up to 3 file nodes starting at files[3].
	 */
	public int addChildren(Collection v, int offset, int n)
	{
		if (v == null || offset < 0 || n <= 0)
			return -1;

		loadChildren();

		int total = this.getChildCount();
		int count = 0;
		int index = offset;

		// loaded child nodes first, then nodes built from the file listing
		if (offset < total)
		{
			for (; index < total && count < n; index++, count++)
			{
				v.add(this.getChildAt(index));
			}
		}

		// The running index is passed on unchanged as the start position in the file listing, and
		// n shrinks by the number of children already added.
		return addFileNodes(v, index, n - count);
	}

	protected int addFileNodes(Collection v, int offset, int n)
	{
		int total = getFileCount();
		int count = 0;

		// Each pass builds a fresh node through createChild with forceLaziness false. The node
		// goes into v, not through add on this node.
		for (int i = offset; i < total && count < n; i++, count++)
		{
			v.add(createChild(files[i], false));
		}
		return total;
	}

	protected abstract ExplorerTreeNode createChild(Object userObject, boolean forceLaziness);

	/**
	 * Synchronized so that two threads cannot both list the directory. A user object that is not a
	 * File leaves files as it was.
	 */
	protected synchronized void loadFiles()
	{
		if (listed)
		{
			return;
		}
		if (userObject instanceof File)
		{
			this.files = listChildFiles((File) userObject);
		}
		if (this.files != null)
		{
			// The sort order follows the global AppConfig flag as it stands at the time of the
			// first listing.
			if (AppConfig.USE_ALTERNATE_SORT)
			{
				FileSortUtil.sortAlternate(files);
			}
			else
			{
				FileSortUtil.sort(files);
			}
		}
		this.listed = true;
	}

	public String toString()
	{
		return this.label;
	}

	/**
	 * This method, like copyItem and moveItem, does nothing without a BackupSet or a usable path;
	 * otherwise it hands the path to a single BackupSet call.
	 */
	protected void renameItem()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return;
		}
		this.fileOps.updateSelection(path);
	}

	protected void copyItem()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return;
		}
		this.fileOps.toggleSelection(path);
	}

	protected void moveItem()
	{
		String path = getFilePath();
		if ((this.fileOps == null) || (path == null) || ("".equals(path)))
		{
			return;
		}
		this.fileOps.reselectPath(path);
	}

	/**
	 * Returns true only on the call that actually rebuilt the children.
	 */
	public boolean loadChildren()
	{
		if ((this.loaded) || (!this.lazy))
		{
			return false;
		}
		// Clears any placeholder a parent added before the real children are filled in.
		removeAllChildren();
		populateChildren();
		Enumeration enu = children();
		while (enu.hasMoreElements())
		{
			Object obj = enu.nextElement();
			// Only lazy children get a placeholder, and addPlaceholder itself skips children that
			// are not expandable.
			if ((obj instanceof ExplorerTreeNode) && (((ExplorerTreeNode) obj).lazy))
			{
				((ExplorerTreeNode) obj).addPlaceholder();
			}
		}
		this.loaded = true;
		return true;
	}

	protected abstract void populateChildren();

	/**
	 * The placeholder keeps the node from looking like a leaf until loadChildren replaces it.
	 */
	public void addPlaceholder()
	{
		if (!this.expandable)
		{
			return;
		}
		add(new DummyNode(this));
	}
}
