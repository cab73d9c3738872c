package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.HypervisorException;
import com.ixdaria.backup.JVMwareSource;
import com.ixdaria.backup.Vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Explorer tree node for a VMware source and the virtual machines listed under it.
 */
class BaseExplorerNode extends ExplorerTreeNode
{
    /**
     * Listed entries, sorted by id once loaded. Stays null until a listing succeeds, and for a
     * PlaceholderSource with no extra paths.
     */
    protected Object[] children = null;
    protected ArrayList extraPaths = null;
    protected boolean loading = false;
    protected long size = 0;

    private final JVMwareTreeExplorer explorer;

    public BaseExplorerNode(JVMwareTreeExplorer explorer)
    {
        this.explorer = explorer;
    }

    public BaseExplorerNode(JVMwareTreeExplorer explorer, Object o, BackupSet b, Icon i, String s, boolean e,
                         boolean sel, boolean l, boolean protection, ArrayList paths)
    {
        super(o, b, i, s, e, sel, l, protection);
        this.explorer = explorer;
        // Runs after the super constructor because filterPaths reads userObject, which that
        // constructor sets.
        extraPaths = filterPaths(paths);
    }

    /**
     * Keeps the paths that lie under the address of this node's source.
     *
     * @param paths ArrayList
     * @return the matching paths, or null if paths is null
     */
    protected ArrayList filterPaths(ArrayList paths)
    {
        if (paths == null) return null;
        ArrayList output = new ArrayList();
        // A node that is not a JVMwareSource gets an empty list rather than null, so extra paths
        // stop here.
        if (!(userObject instanceof JVMwareSource)) return output;
        JVMwareSource hv = (JVMwareSource) userObject;

        String p1 = hv.getAddress();
        for (int i = 0; i < paths.size(); i++)
        {
            Object obj = paths.get(i);
            if (obj instanceof String)
            {
                String s = (String) obj;
                if (JTreeExplorer.isSubPath(p1, s)) output.add(s);
            }
        }
        return output;
    }

    /**
     * Return the path string for this node. This path is used to uniquely identify this node in a tree.
     *
     * @return the path string for this node;
     */
    public String getNodePath()
    {
        if (userObject instanceof Vm)
            return ((Vm) userObject).getHostName();
        else if (userObject instanceof JVMwareSource)
            return ((JVMwareSource) userObject).getAddress();
        else
            return "";
    }

    /**
     * Creates the children nodes of this node from the loaded entries.
     */
    protected void populateChildren()
    {
        loadFiles();
        if (children == null) return;
        for (int i = 0; i < children.length; i++) add(createChild(children[i], true));
    }

    /**
     * Returns the number of file entries under this node, in total.
     * 
     * @return the number of file entries under this node, in total.
     */
    public int getFileCount()
    {
        loadFiles();
        return (children == null ? 0 : children.length);
    }

    protected void sortChildren(Object[] children)
    {
        Arrays.sort(children, new NodeNameComparator(this));
    }

    /**
     * Lists the VMs of the source once, adding placeholder entries for extra paths not among them.
     */
    protected synchronized void loadFiles()
    {
        // listed is set only after a non-null, sorted children array exists, so a failed or empty
        // listing is tried again on the next call.
        if (listed) return;
        if (userObject == null || !(userObject instanceof JVMwareSource)) return;
        try
        {
            // A PlaceholderSource is never listed; its children come only from the extra paths
            // below.
            if (!(userObject instanceof PlaceholderSource)) children = ((JVMwareSource) userObject).getVms();
        }
        catch (Exception e)
        {
            // Returning before listed is set means the next call lists the source again.
            return;
        }
        
        if (extraPaths != null && extraPaths.size() > 0)
        {
            ArrayList al = new ArrayList();
            // max is the count of listed VMs, so the size check below can tell whether any
            // PlaceholderNode was appended.
            int max = (children == null ? 0 : children.length);
            for (int i = 0; i < max; i++)
                al.add(children[i]);
            for (int i = 0; i < extraPaths.size(); i++)
            {
                Object obj = extraPaths.get(i);
                if (obj instanceof String)
                {
                    String p1 = (String) obj;
                    String p2 = ((JVMwareSource) userObject).getAddress();
                    // The label drops the source address and one separator character. For example,
                    // address "host" and path "host/vm1" give "vm1".
                    if (!JVMwareTreeExplorer.containsName(al, p1)) al.add(new PlaceholderNode(p1.substring(p2.length() + 1), p1));
                }

            }
            // The array is replaced only when entries were added. Every entry must be a Vm, or
            // toArray throws ArrayStoreException.
            if (al.size() > max)
                children = al.toArray(new Vm[0]);
        }

        if (children == null) return;
        sortChildren(children);
        listed = true;
    }

    /**
     * Adds the children of this node to a collection. Only up to <code>number</code> of children, starting
     * from the <code>start</code> index will added. If there are less than <code>number</code> of children
     * from <code>start</code>, only up to the last children will be added.
     *
     * @param list Collection
     * @param start int
     * @param number int
     * @return the total number of children, or -1 if the arguments are invalid
     */
    public int addChildren(Collection list, int start, int number)
    {
        // Returns -1 for a null list, a negative start or a non-positive number; nothing is loaded
        // in that case.
        if (list == null || start < 0 || number <= 0) return -1;
        prepareChildren();
        return addFileNodes(list, start, number);
    }

    protected int addFileNodes(Collection list, int start, int number)
    {
        int max = getFileCount();

        int j = 0;
        // Stops at whichever comes first, the end of the entries or number added. A start past the
        // end adds nothing but still returns the total.
        for (int i = start; (i < max && j < number); i++, j++)
            list.add(createChild(children[i], false));

        return max;
    }

    protected ExplorerTreeNode createChild(Object obj, boolean expandable)
    {
        // A non-Vm entry gets a bare node with no user object.
        if (!(obj instanceof Vm))
            return new BaseExplorerNode(explorer);
        else
        {
            Vm vm = (Vm) obj;
            
            Icon i = JVMwareTreeExplorer.vmIcon;
            if (!(vm instanceof PlaceholderNode))
            {
                try
                {
                    // A failing lookup keeps the plain VM icon. PlaceholderNode entries are never
                    // looked up.
                    if (explorer.backupSource.hasVm(vm.getName())) i = JVMwareTreeExplorer.vmOnIcon;
                }
                catch (HypervisorException e)
                {
                }
            }    
            
            return new BaseExplorerNode(explorer, obj, fileOps, i, vm.getId(), expandable, true, isVisible(), false, extraPaths);
        }
    }

    /**
     * Marks the node as loading.
     *
     * @return false if loading had already begun
     */
    public synchronized boolean beginLoad()
    {
        // synchronized so only one caller gets true. The flag is never cleared here.
        if (loading) return false;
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
