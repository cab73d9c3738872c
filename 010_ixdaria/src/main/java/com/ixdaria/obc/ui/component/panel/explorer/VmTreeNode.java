package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.GuestVmException;
import com.ixdaria.obc.TreeContext;
import com.ixdaria.obc.VmFileList;
import com.ixdaria.obc.VmFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Tree node for a VM folder. It loads its child VMs once, adds labelled placeholders from
 * extraItems, and sorts them by display name.
 */
public class VmTreeNode extends TreeNodeBase
{
	private final JVMwareTreeExplorer explorer;

	/** The child items */
	protected Object[] children = null;

	/** Labels added as extra items when not already among the children */
	protected ArrayList extraItems = null;

	protected boolean loadStarted = false;

	protected long timestamp = 0;

	/** The label given when this node was created */
	private String displayLabel = null;

	public VmTreeNode(JVMwareTreeExplorer explorer)
	{
		super();
		this.explorer = explorer;
	}

	public VmTreeNode(JVMwareTreeExplorer explorer, Object userObject, TreeContext context, Icon icon, String label, boolean isAllowedChildren, boolean canOpen, boolean hidden, boolean leaf, ArrayList extraItems)
	{
		super(userObject, context, icon, label, isAllowedChildren, canOpen, hidden, leaf);
		this.explorer = explorer;
		this.extraItems = extraItems;
		this.displayLabel = label;
	}

	/**
         * Creates a shallow copy of this object but chooses the appropriate context for this node.
         *
         * @param cxt New node context
         * @return a new node with same properties as this, but with new context
         */
	public Object copyWith(TreeContext cxt)
        {
                // Only the listed fields are copied. children and timestamp start empty, so the
                // copy loads its own items, while userObject and the extraItems list are shared
                // with this node.
                VmTreeNode butt = new VmTreeNode(explorer);
                butt.parent = parent;
                butt.allowsChildren = allowsChildren;
                butt.userObject = userObject;
                butt.context = cxt;
                butt.icon = icon;
                butt.expandable = expandable;
                butt.enabled = enabled;
                butt.hidden = hidden;
                butt.checkable = checkable;
                butt.leaf = leaf;
                butt.extraItems = extraItems;
                butt.displayLabel = displayLabel;

		return butt;
	}

	/**
	 * Returns name to be displayed by explorer.
	 */
	public String getDisplayName()
	{
		// For a VmFileList this shows its display name; otherwise, or if that fails, the node's
		// label is shown, or an empty name when there is none.
		if(userObject instanceof VmFileList)
		{
			try {
				String name = ((VmFileList)userObject).getDisplayName();
				if(name != null)
					return name;
			} catch(GuestVmException gve) {
			}
		}

		return displayLabel == null ? "" : displayLabel;
	}

	protected void loadChildren()
	{
		loadItems();

		// If the load failed or found nothing, no child nodes are added.
		if (children == null) return;

		for(int i=0; i < children.length; ++i)
		{
			TreeNodeBase node = createChildNode(children[i], true);
			add(node);
		}
	}

	/**
	 * Triggers a load if needed and reports 0 when no items could be loaded.
	 */
	public int getItemCount () {
            loadItems();
            return children == null ? 0 : children.length;
	}

	protected void sortItems(Object[] arr)
	{
		Arrays.sort(arr, new VmNodeComparator(this));
	}

	/**
	 * Synchronized, so only one load runs at a time for this node. loaded is set only after a
	 * successful sort, so a failed or empty load is tried again on the next call.
	 */
	protected synchronized void loadItems()
	{
	    if (loaded) return;

	    if (userObject != null && userObject instanceof VmFolder) {

                VmFolder node = ((VmFolder)userObject);
                try {
                	// Any load failure leaves children and loaded untouched and ends the load.
                	node.load();

                	children = node.getItems().toArray();
				} catch(Exception e) {
					return;
				}

                // Add extra items
                if(extraItems != null && extraItems.size() > 0)
                {
                	ArrayList items = new ArrayList();
                	int len = children == null ? 0 : children.length;

                	for(int i=0; i < len; ++i)
					{
	                	items.add(children[i]);
					}

					for(int i=0; i < extraItems.size(); ++i)
					{
						Object obj = extraItems.get(i);
						if(obj instanceof String)
						{
							String label = (String)obj;
							if(!JVMwareTreeExplorer.containsLabel(items, label))
							{
								items.add(new VmLabelItem(explorer, label, label));
							}
						}
					}

					// The array is rebuilt only when at least one placeholder was added.
					if(items.size() > len)
						children = items.toArray(new VmFileList[0]);

                 }

		if (children == null) return;

			sortItems(children);
                    loaded = true;
            }
	}

	/**
         *  Fills the provided collection with child nodes from the
         *  specified range.
         *
         *  @param col The collection to fill
         *  @param srt The start of the range
         *  @param sz Range size
         *  @return The total item count, or -1 for invalid arguments
         */
        public int copyChildren(Collection col, int srt, int sz) {
                // Returns the total item count, not the number copied. With 8 children, srt 5 and
                // sz 10, only indices 5 to 7 are added.
                if (col == null || srt < 0 || sz <= 0)
                    return -1;

                ensureLoaded();

                int bound = getChildCount();

                int ct = srt;

                if (srt < bound) {
                    for (int k = 0; k < sz && ct < bound; ++k, ++ct)
                        col.add(getChildAt(ct));
                }

                return getItemCount();
            }

	/**
	 * Creates a child from provided object, with given configuration
	 */
	protected TreeNodeBase createChildNode(Object obj, boolean canAddChildren)
	{
		TreeNodeBase node = null;

		// Objects that are not VmFileList get a bare node with no user object or label.
		if(!(obj instanceof VmFileList))
		{
			return new VmTreeNode(explorer);
		}

		VmFileList vm = (VmFileList)obj;
		Icon icon = JVMwareTreeExplorer.vmIcon;

		try
		{
			// If the online check fails, the offline VM icon is kept.
			if(explorer.vmAccessor.isOnline(vm))
				icon = JVMwareTreeExplorer.vmOnIcon;
		}
		catch(GuestVmException gve) { }

		String name = "Unable to load GuestVM name";
		try {
			name = vm.getDisplayName();
		} catch(GuestVmException gve) {
		}

		// Children share this node's context and extraItems, so the same placeholder labels are
		// offered at every level.
		node = new VmTreeNode(explorer, obj, context, icon, name, canAddChildren, true, isHiddenByDefault(), false, extraItems);

		return node;
	}

	/**
	 *  Marks the load as started.
	 *  @return false -> load already started, true -> load not started before
	 */
	public synchronized boolean tryStartLoad()
	{
		// Synchronized, so only the first caller gets true; every later call returns false.
		if (loadStarted) return false;
		loadStarted = true;
		return true;
	}

	/** Timestamp accessors */
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long newValue) { timestamp = newValue; }
}
