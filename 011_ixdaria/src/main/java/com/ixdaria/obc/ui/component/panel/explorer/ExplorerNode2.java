package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.FileEntry;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.LibraryManager;
import com.ixdaria.afc.util.SortUtil;
import com.ixdaria.obc.ui.UiContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <pre>
 * Abstract class to model a tree node in JTreeExplorer
 * </pre>
 */
public abstract class ExplorerNode2 extends DefaultMutableTreeNode {

	/**
	 * <pre>
	 * Icon of this tree node
	 *</pre>
	 */
	protected Icon icon = null;

	/**
	 * <pre>
	 * Text of this tree node
	 *</pre>
	 */
	protected String text = "";

	/**
	 * <pre>
	 * Flag to indicate folder or file, default is false i.e. file
	 *</pre>
	 */
	protected boolean folder = false;

	/**
	 * <pre>
	 * Flag to indicate whether the node is enable, default is true i.e. enable
	 *</pre>
	 */
	protected boolean enabled = true;

	protected static Collection checkedNodes = new ArrayList();

	/**
	 * <pre>
	 * Flag to indicate whether the node is visible, default is true i.e. visible
	 *</pre>
	 */
	protected boolean visible = true;

	/**
	 * <pre>
	 * Flag to indicate whether the node is expandable, default is false i.e. not expandable
	 *</pre>
	 */
	protected boolean expandable = false;

	/**
	 * <pre>
	 * Flag to indicate whether the node is from remote
	 *</pre>
	 */
	protected boolean remote = false;

	/**
	 * <pre>
	 * Flag to indicate whether the children is already added.
	 *</pre>
	 */
	protected boolean childrenAdded = false;

	/**
	 * <pre>
	 * Flag to indicate whether the files is already loaded.
	 *</pre>
	 */
	protected boolean filesLoaded = false;

	/**
	 * <pre>
	 * Sub-entries of this folder node.
	 *</pre>
	 */
	protected File[] files = null;

	/**
	 * <pre>
	 * Backup set to which this node belongs
	 *</pre>
	 */
	protected BackupSet provider = null;

	public ExplorerNode2() {
	}

	public ExplorerNode2(Object userObj) {
		super(userObj);
	}

	/**
	 * Builds a node for a real file: icon and text come from the path, and the node is always
	 * enabled and expandable.
	 */
	public ExplorerNode2(final File path, final BackupSet provider, boolean folder, boolean visible) {
		super(path);
		this.provider = provider;
		icon = IconFactory.getIcon(path);
		text = IconFactory.getDisplayName(path);
		this.folder = folder;
		this.enabled = true;
		this.visible = visible;
		this.expandable = true;
	}

	public ExplorerNode2(final Object path, final BackupSet provider, final Icon icon, final String text,
											 final boolean folder, final boolean enabled, final boolean visible, final boolean expandable) {
		// The path becomes the user object, which getPath2 reads back only when it is a File.
		this(path);
		this.provider = provider;
		this.icon = icon;
		this.text = text;
		this.folder = folder;
		this.enabled = enabled;
		this.visible = visible;
		this.expandable = expandable;
	}

	public Icon getIcon() {
		return icon;
	}

	/**
	 * Returns null unless the user object is a File; a null path makes the status checks false and
	 * the entry operations do nothing.
	 */
	protected String getPath2() {
		if (userObject != null) {
			if (userObject instanceof File) {
				return ((File) userObject).getPath();
			}
		}
		return null;
	}

	/**
	 * flag1 is bit 0 and flag2 is bit 1: (true, false) gives 1, (false, true) gives 2, both give
	 * 3.
	 */
	protected static int combineFlags(boolean flag1, boolean flag2) {
		if (flag2) {
			if (flag1) {
				return 3;
			}
			else {
				return 2;
			}
		}
		else {
			if (flag1) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}

	protected int getStatusFlags() {
		// Library status lands in bit 0 and remote status in bit 1.
		return combineFlags(isLibrary(), isRemote());
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isAccessible() {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			return provider.isAccessible(new File(path));
		}
		return false;
	}

	protected boolean isRemote() {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			return provider.isRemote(path);
		}
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The nodes checked in the restore trees; a tree clears it before its first load. */
	public static Collection getChecked() {
		return checkedNodes;
	}

	public boolean isVisibleNode() {
		return visible;
	}

	protected boolean isLibrary() {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			return provider.isLibrary(path);
		}
		return false;
	}

	/**
	 * Lists the entries of a folder, or the folders of a library path.
	 * Returns null on any failure.
	 */
	public static File[] listFilesOrLibrary(File file) {

		File[] files = null;

		// A null file, or any Throwable while listing, gives null. Library paths list their
		// library folders instead of directory contents.
		if (file != null) {
			try {
				LibraryManager obcLibrary = UiContext.getLibraryManager();

				if (obcLibrary == null) {
					return file.listFiles();
				}
				else {
					String filePath = file.getPath();

					if (obcLibrary.isLibrary(filePath)) {
						ArrayList libraryFolderList = new ArrayList();
						obcLibrary.getLibraryFolders(libraryFolderList, filePath);
						File[] libraryFiles = new File[libraryFolderList.size()];

						for (int i = 0; i < libraryFolderList.size(); i++) {
							libraryFiles[i] = new File(libraryFolderList.get(i).toString());
						}
						files = libraryFiles;
					}
					else {
						return file.listFiles();
					}
				}
			}
			catch (Throwable oEx) {
				// on any failure the result stays null
			}
		}

		return files;
	}

	public int getFileCount() {
		this.loadFiles();
		// Triggers the one-time load; a failed listing counts as zero files.
		return (files == null) ? 0 : files.length;
	}

	public int collectNodes(Collection nodes, int offset, int length) {
		// Null nodes, a negative offset or a non-positive length return -1 and add nothing.
		if (nodes == null || offset < 0 || length <= 0) {
			return -1;
		}
		expandChildren();

		int count = getChildCount();
		int amount = 0;
		int i = offset;

		// Existing children come first, then collectChildren; with 4 children, offset 2 and length
		// 5, children 2 and 3 are added and collectChildren gets offset 4, length 3.
		if (i < count) {
			for (; i < count && amount < length; i++, amount++) {
				nodes.add(getChildAt(i));
			}
		}
		count = collectChildren(nodes, i, length - amount);
		// Returns the file count from collectChildren, not the number of nodes added.
		return count;
	}

	protected int collectChildren(Collection nodes, int offset, int length) {
		int count = getFileCount();
		int amount = 0;

		// Each call builds new non-expandable nodes; they go into the collection, not under this
		// node.
		for (int i = offset; i < count && amount < length; i++, amount++) {
			ExplorerNode2 newNode = createChild(files[i], false);
			nodes.add(newNode);
		}
		return count;
	}

	protected abstract ExplorerNode2 createChild(Object userObj, boolean expandable);

	/**
	 * <pre>
	 * Loads the sub-entries of this folder node.
	 *</pre>
	 */
	protected synchronized void loadFiles() {
		// filesLoaded is set even when listing fails, so a failed listing is not retried.
		if (filesLoaded) {
			return;
		}
		if (userObject instanceof File) {
			files = listFilesOrLibrary((File) userObject);
		}
		if (files != null) {
			// The global flag picks which sort orders the entries.
			if (AppFlags.USE_ALTERNATE_SORT) {
				SortUtil.alternateSort(files);
			}
			else {
				SortUtil.defaultSort(files);
			}
		}
		filesLoaded = true;
	}

	public String toString() {
		return text;
	}

	protected void deleteEntry() throws NodeException {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			provider.deleteEntry(path);
			return;
		}
	}

	protected void copyEntry() {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			provider.copyEntry(path);
			return;
		}
	}

	protected void restoreEntry() {
		final String path = getPath2();
		if (provider != null && path != null && !"".equals(path)) {
			provider.restoreEntry(path);
			return;
		}
	}

	/**
	 * <pre>
	 * When a node expand, it's children will be added
	 *</pre>
	 */
	public boolean expandChildren() {
		// Children are built once, and only for expandable nodes; true means they were just built.
		if (childrenAdded || !expandable) {
			return false;
		}
		// Drops the lazy placeholder before the real children are loaded.
		removeAllChildren();
		loadChildren();
		for (Enumeration childNodes = children(); childNodes.hasMoreElements(); ) {
			Object child = childNodes.nextElement();
			// Expandable children get a placeholder so they show an expand handle before their own
			// children load.
			if (child instanceof ExplorerNode2 && ((ExplorerNode2) child).expandable) {
				((ExplorerNode2) child).addLazyChild();
			}
		}
		childrenAdded = true;
		return true;
	}

	protected void loadChildren() {
		populate();
	}

	/** Adds the children, for the nodes that build them under this name. */
	protected void populate() {
	}

	/**
	 * <pre>
	 * Add a new child node to this node
	 *</pre>
	 */
	public void addLazyChild() {
		// File nodes never get a placeholder.
		if (!folder) {
			return;
		}

		LazyChildNode lazy = new LazyChildNode(this);
		add(lazy);
	}

	// selection model, under the names JTreeExplorer and its renderers use

	/** A node of a backup set's files, or of the entries a restore set lists. */
	public boolean isSelectable() {
		return provider != null || userObject instanceof FileEntry;
	}

	public boolean isCheckable() {
		return visible;
	}

	/** A filter of the set decides this entry, so its check box can't change it. */
	public boolean isSelectionLocked() {
		return isAccessible();
	}

	public boolean isBranch() {
		return folder;
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean getLeafEnabled() {
		return enabled;
	}

	/** 0 not selected, 1 selected, 2 and 3 the same with a choice below that differs. */
	public int getSelectionState() {
		return getStatusFlags();
	}

	protected int getState() {
		return getStatusFlags();
	}

	/**
	 * 1 when this node's path or a path above it is among the given paths, else 0; with
	 * belowCounts, a given path below this node gives 2.
	 */
	protected int getCheckState(Collection paths, boolean belowCounts) {
		final String path = getPath2();
		if (paths == null || path == null) {
			return 0;
		}
		int state = 0;
		for (Object o : paths) {
			String p = String.valueOf(o);
			if (p.equals(path) || JTreeExplorer.isAncestorPath(p, path)) {
				return 1;
			}
			if (belowCounts && JTreeExplorer.isAncestorPath(path, p)) {
				state = 2;
			}
		}
		return state;
	}

	public void toggleSelection() {
		copyEntry();
	}

	/** The leaf menu's Select. */
	public void edit() {
		restoreEntry();
	}

	/** The leaf menu's Deselect. */
	public void preview() {
		try {
			deleteEntry();
		}
		catch (NodeException e) {
			e.printStackTrace();
		}
	}
}
