/*
 * A lazily filled VMware explorer tree node. Its children come from its BackupSource's item
 * listing, merged with filter paths that lie under that source. loadItems lists, merges and sorts
 * by title, then marks the node loaded; loadChildren, getItemCount and copyChildren all trigger it
 * before reading. Each child receives the parent's filters, which the child's constructor narrows
 * to its own name.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.BackupParams;
import com.ixdaria.obc.BackupSource;
import com.ixdaria.obc.ExplorerItem;
import com.ixdaria.obc.HypervisorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

public class VMwareTreeNode extends ExplorerNode
{
    private final JVMwareTreeExplorer explorer;
    /**
     * Sorted listing of this node's source plus any added filter entries. Stays null until a
     * listing succeeds.
     */
    protected Object items[] = null;
    /**
     * Filter paths under this node's source, or null when none were given.
     */
    protected ArrayList filters = null;
    protected boolean loading = false;
    protected long size = 0L;

    public VMwareTreeNode(JVMwareTreeExplorer jvmwaretreeexplorer)
    {
        super();
        explorer = jvmwaretreeexplorer;
    }

    public VMwareTreeNode(JVMwareTreeExplorer jvmwaretreeexplorer, Object userobject, BackupParams backupparams, Icon icon, String s, boolean flag, boolean flag1, boolean flag2, boolean flag3, ArrayList arraylist)
    {
        super(userobject, backupparams, icon, s, flag, flag1, flag2, flag3);
        explorer = jvmwaretreeexplorer;
        // filterList reads userObject, so it must run after the superclass constructor.
        filters = filterList(arraylist);
    }

    /**
     * Builds a copy that takes the given backup params plus this node's parent, user object, icon,
     * flags and title. It shares the same filters list. Items and size are not carried over.
     */
    public Object copy(BackupParams backupparams)
    {
        VMwareTreeNode vmwaretreenode = new VMwareTreeNode(explorer);
        vmwaretreenode.parent = parent;
        vmwaretreenode.allowsChildren = allowsChildren;
        vmwaretreenode.userObject = userObject;
        vmwaretreenode.params = backupparams;
        vmwaretreenode.icon = icon;
        vmwaretreenode.selectable = selectable;
        vmwaretreenode.sortable = sortable;
        vmwaretreenode.expandable = expandable;
        vmwaretreenode.title = title;
        vmwaretreenode.hidden = hidden;
        vmwaretreenode.filters = filters;
        return vmwaretreenode;
    }

    /**
     * Keeps only the String entries that JTreeExplorer.isChildPath places under this node's source
     * name. A null list returns null. A user object that is not a BackupSource yields an empty
     * list, which loadItems treats the same as having no filters.
     */
    protected ArrayList filterList(ArrayList arraylist)
    {
        if (arraylist == null)
        {
            return null;
        }
        ArrayList arraylist1 = new ArrayList();
        if (!(userObject instanceof BackupSource))
        {
            return arraylist1;
        }
        String s = ((BackupSource)userObject).getName();
        for (int i = 0; i < arraylist.size(); i++)
        {
            Object obj = arraylist.get(i);
            if (obj instanceof String)
            {
                String s1 = (String)obj;
                if (JTreeExplorer.isChildPath(s, s1))
                {
                    arraylist1.add(s1);
                }
            }
        }

        return arraylist1;
    }

    public String getDisplayName()
    {
        return userObject instanceof ExplorerItem ? ((ExplorerItem)userObject).getFullName() : (userObject instanceof BackupSource ? ((BackupSource)userObject).getName() : "");
    }

    /**
     * Adds one child per loaded item, in sorted order, each created with flag true. Nothing is
     * added if the listing produced no items.
     */
    protected void loadChildren()
    {
        loadItems();
        if (items == null)
        {
            return;
        }
        for (int i = 0; i < items.length; i++)
        {
            add(createChildNode(items[i], true));
        }

    }

    public int getItemCount()
    {
        loadItems();
        return items != null ? items.length : 0;
    }

    protected void sortItems(Object aobj[])
    {
        Arrays.sort(aobj, new ItemNameComparator(this));
    }

    /**
     * Lists, merges and sorts the items once. loaded is set only at the end, and only with a
     * non-null array. An exception, a non-source user object or a null listing therefore leaves
     * the node unloaded, and the next call tries again.
     */
    protected synchronized void loadItems()
    {
        if (loaded)
        {
            return;
        }
        if ((userObject == null) || !(userObject instanceof BackupSource))
        {
            return;
        }
        try
        {
            // A NamedItem is never listed, so its items can come only from the filters below.
            if (!(userObject instanceof NamedItem))
            {
                items = ((BackupSource)userObject).listItems();
            }
        }
        catch (Exception exception)
        {
            return;
        }
        // Add filtered paths that are not yet among the listed items
        if (filters != null && filters.size() > 0)
        {
            ArrayList arraylist = new ArrayList();
            // i holds the listed count so the merge can tell whether the filters added anything.
            int i = items != null ? items.length : 0;
            for (int j = 0; j < i; j++)
            {
                arraylist.add(items[j]);
            }

            for (int k = 0; k < filters.size(); k++)
            {
                Object obj = filters.get(k);
                if (obj instanceof String)
                {
                    String s = (String)obj;
                    if (!JVMwareTreeExplorer.containsPath(arraylist, s))
                    {
                        String s1 = ((BackupSource)userObject).getName();
                        // The entry name is the filter path minus the source name and one
                        // separator character. For example, source host1 with filter host1/vm7
                        // gives vm7.
                        arraylist.add(new VMwareFileEntry(s.substring(s1.length() + 1), s));
                    }
                }
            }

            if (arraylist.size() > i)
            {
                // Every listed item must be an ExplorerItem, because the merged list is copied
                // into an ExplorerItem array.
                items = arraylist.toArray(new ExplorerItem[0]);
            }
        }
        if (items == null)
        {
            return;
        }
        else
        {
            sortItems(items);
            loaded = true;
            return;
        }
    }

    /**
     * Adds up to j children, starting at index i, to the collection and returns the total item
     * count rather than the number added. With 10 children, i = 8 and j = 5, children 8 and 9 are
     * added and the item count is returned. Invalid arguments return -1, and a start at or past
     * the end adds nothing.
     */
    public int copyChildren(Collection collection, int i, int j)
    {
        if (collection == null || i < 0 || j <= 0)
        {
            return -1;
        }
        ensureLoaded();
        int k = getChildCount();
        if (i < k)
        {
            for (int l = 0; i < k && l < j; i++)
            {
                collection.add(getChildAt(i));
                l++;
            }

        }
        int i1 = getItemCount();
        return i1;
    }

    /**
     * An object that is not an ExplorerItem gets a bare node holding only the explorer. Other
     * items start with the powered-off icon and switch to vmOnIcon if the machine is on.
     * VMwareFileEntry items skip the power query, and a HypervisorException from that query keeps
     * the default icon. The child inherits this node's params, its expandable state and its
     * filters list.
     */
    protected ExplorerNode createChildNode(Object userobject, boolean flag)
    {
        if (!(userobject instanceof ExplorerItem))
        {
            return new VMwareTreeNode(explorer);
        }
        ExplorerItem exploreritem = (ExplorerItem)userobject;
        Icon icon = JVMwareTreeExplorer.vmIcon;
        if (!(exploreritem instanceof VMwareFileEntry))
        {
            try
            {
                if (false)
                {
                    throw (HypervisorException) null;
                }
                if (explorer.vmManager.isPoweredOn(exploreritem.getId()))
                {
                    icon = JVMwareTreeExplorer.vmOnIcon;
                }
            }
            catch (HypervisorException hypervisorexception)
            {
                return new VMwareTreeNode(explorer, userobject, params, icon, exploreritem.getTitle(), flag, true, isExpandable(), false, filters);
            }
        }
        return new VMwareTreeNode(explorer, userobject, params, icon, exploreritem.getTitle(), flag, true, isExpandable(), false, filters);
    }

    /**
     * Atomic test-and-set on the loading flag: only the caller that finds it clear gets true.
     */
    public synchronized boolean tryBeginLoad()
    {
        if (loading)
        {
            return false;
        }
        else
        {
            loading = true;
            return true;
        }
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long l)
    {
        size = l;
    }
}
