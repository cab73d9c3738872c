package com.ixdaria.backup;

import java.io.File;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a selection tree: it shows an icon and a label, loads its children when first
 * expanded and carries a check state that spreads to its children and up to its parents.
 * <p>
 * Selection states: 0 nothing selected, 1 all selected, 3 partly selected.
 */
public abstract class BaseTreeNode extends DefaultMutableTreeNode
{
	public static final int NOT_SELECTED = 0;
	public static final int SELECTED = 1;
	public static final int PARTLY_SELECTED = 3;

	protected BackupSet backupSet = null;
	protected Icon icon = null;
	protected String label = null;
	protected boolean container = true;
	protected boolean checkable = true;
	protected boolean selectionLocked = false;

	/**
	 * Set when the children were added at construction; such a node lists them as they are.
	 */
	protected boolean staticChildren = false;
	protected boolean loaded = false;
	protected int selectionState = NOT_SELECTED;

	public BaseTreeNode()
	{
		super();
	}

	public BaseTreeNode(Object userObject)
	{
		super(userObject);
	}

	/**
	 * @param loaded	true when the caller adds the children itself
	 */
	public BaseTreeNode(Object userObject, BackupSet backupSet, Icon icon, String label,
		boolean container, boolean checkable, boolean loaded)
	{
		super(userObject);
		this.backupSet = backupSet;
		this.icon = icon;
		this.label = label;
		this.container = container;
		this.checkable = checkable;
		this.loaded = loaded;
		this.staticChildren = loaded;
	}

	/**
	 * Makes the node for one child object found while loading.
	 */
	protected abstract BaseTreeNode createChildNode(Object userObject, boolean isContainer);

	/**
	 * The sub-directories and files of a directory as the file system view shows them (hidden
	 * files left out); an empty array when it cannot be read.
	 */
	public static File[] listChildren(File dir)
	{
		File[] files = FileSystemView.getFileSystemView().getFiles(dir, true);
		return files == null ? new File[0] : files;
	}

	/**
	 * Loads the children the first time the node is expanded.
	 */
	protected void loadChildren()
	{
		if (loaded)
			return;
		loaded = true;
		onExpand();
	}

	/**
	 * Adds the children of a node that loads them when expanded; a node built with its children
	 * has nothing to add.
	 */
	protected void onExpand()
	{
	}

	/**
	 * Clears cached state of the subclass when the selection is reset.
	 */
	protected void resetState()
	{
	}

	public boolean isLeaf()
	{
		return !container;
	}

	public String toString()
	{
		return label != null ? label : super.toString();
	}

	public Icon getIcon() { return icon; }
	public boolean isContainer() { return container; }
	public boolean isFolder() { return container; }
	public boolean isCheckable() { return checkable; }
	public boolean isSelectionLocked() { return selectionLocked; }
	public boolean isSearchable() { return container; }

	/**
	 * A node that holds no object stands in for children not listed yet.
	 */
	public boolean isPlaceholder() { return userObject == null; }

	public int getIndentLevel() { return getLevel(); }
	public int getSelectionState() { return selectionState; }
	public int getCheckState() { return selectionState; }

	/**
	 * Selects the node with all its children, or deselects them when all were selected.
	 */
	public void toggleSelection()
	{
		select(selectionState == SELECTED ? NOT_SELECTED : SELECTED);
	}

	public void clearSelection()
	{
		select(NOT_SELECTED);
	}

	public void resetSelection()
	{
		resetState();
		select(NOT_SELECTED);
	}

	private void select(int state)
	{
		setSubtreeState(state);
		for (TreeNode p = getParent(); p instanceof BaseTreeNode; p = p.getParent())
			((BaseTreeNode) p).updateStateFromChildren();
	}

	private void setSubtreeState(int state)
	{
		selectionState = state;
		for (Enumeration e = children(); e.hasMoreElements(); )
		{
			Object child = e.nextElement();
			if (child instanceof BaseTreeNode && ((BaseTreeNode) child).checkable)
				((BaseTreeNode) child).setSubtreeState(state);
		}
	}

	/**
	 * All checkable children selected gives 1, none selected 0, anything else 3. A node
	 * without checkable children keeps its state.
	 */
	private void updateStateFromChildren()
	{
		boolean any = false, all = true, seen = false;
		for (Enumeration e = children(); e.hasMoreElements(); )
		{
			Object child = e.nextElement();
			if (!(child instanceof BaseTreeNode) || !((BaseTreeNode) child).checkable)
				continue;
			int s = ((BaseTreeNode) child).selectionState;
			seen = true;
			any |= s != NOT_SELECTED;
			all &= s == SELECTED;
		}
		if (seen)
			selectionState = all ? SELECTED : (any ? PARTLY_SELECTED : NOT_SELECTED);
	}
}
