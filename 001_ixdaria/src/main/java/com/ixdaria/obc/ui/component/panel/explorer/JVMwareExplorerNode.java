package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.BackupEntry;
import com.ixdaria.backup.GuestVm;
import com.ixdaria.backup.HostServerException;
import com.ixdaria.backup.VMHostVCenter;
import com.ixdaria.backup.VmHost;
import com.ixdaria.backup.VmdkFile;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * Lazily loaded tree node over a vCenter, host, backup entry or guest VM. It merges in extra
 * childPaths that the source did not return and keeps its children sorted by name.
 */
public class JVMwareExplorerNode
    extends BaseExplorerNode
{
    protected ArrayList children; // the loaded child items
    protected ArrayList childPaths; // sub paths to add as children when they are not among the loaded items
    /**
     * Set from the VM's last-modified time by VmNodeUpdateThread, and 0 until then.
     */
    protected long cacheStamp;
    protected boolean loadStarted;  // this will become true, once the tryBeginLoad method is called.
    private final JVMwareTreeExplorer explorer;

    public JVMwareExplorerNode(JVMwareTreeExplorer explorer)
    {
        super();
        this.explorer = explorer;
        children = null;
        childPaths = null;
        cacheStamp = 0;
        loadStarted = false;
    }

    public JVMwareExplorerNode(JVMwareTreeExplorer explorer, Object userObj, BackupSetInfo backupSetInfo, Icon icon, String label, boolean isOpen, boolean isLeaf, boolean isDir, boolean expandable, ArrayList childPaths)
    {
        super(userObj, backupSetInfo, icon, label, isOpen, isLeaf, isDir, expandable);
        this.explorer = explorer;
        this.childPaths = childPaths;
        cacheStamp = 0;
        loadStarted = false;
    }

    /**
     * The copy shares the same childPaths list, not a duplicate. It does not carry over children,
     * the cache stamp or the loaded state, so it loads again on first use.
     */
    public Object copyWithType(BackupSetInfo backupSetInfo)
    {
        JVMwareExplorerNode ret = new JVMwareExplorerNode(explorer);
        ret.parent = parent;
        ret.allowsChildren = allowsChildren;
        ret.userObject = userObject;
        ret.backupSetInfo = backupSetInfo;
        ret.icon = icon;
        ret.label = label;
        ret.open = open;
        ret.leaf = leaf;
        ret.dir = dir;
        ret.expandable = expandable;
        ret.childPaths = this.childPaths;
        return ret;
    }

    /**
     * the label for this item is the fully qualified path
     */
    public String getNodePath()
    {
        // Unknown user-object types give an empty path.
        String label = labelFor(userObject);

        return label;
    }

    /**
     * label that will be used for this Object
     */
    public String labelFor(Object obj)
    {
        if (obj instanceof BackupEntry)
        {
            return ((BackupEntry)obj).getEntryPath();
        }
        else if (obj instanceof GuestVm)
        {
            return ((GuestVm)obj).getPath();
        }
        else if (obj instanceof VmdkFile)
        {
            return ((VmdkFile)obj).getFullPath();
        }

        // found nothing to label this item.
        return "";
    }

    /**
     * Override the base class method since the children are kept in a sorted list
     */
    protected void addChildNodes()  // method to load children into this tree node (remember that this is a lazy loaded node)
    {
        // If loading failed or found nothing, no child nodes are added.
        loadItems(); // ensure that the items are loaded

        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                add(createChildNode(children.get(i), true));
            }
        }
    }

    public int getItemCount()
    {
        // Returns 0 when loading failed or found nothing.
        loadItems(); // ensure that the items are loaded
        return (children == null ? 0 : children.size());
    }

    protected void sortChildren(ArrayList children)
    {
        Collections.sort(children, new NodeNameComparator(this));
    }

    /**
     * This is a prefix test: a child labelled "/a" also covers "/ab", and a child with an empty
     * label covers every path. A null path throws.
     */
    protected boolean isPathInItemList(String sPath)
    {
        if (sPath == null)
        {
            throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
        }

        String sName;
        if (children != null)
        {

            for (int i = 0; i < children.size(); i++)
            {
                sName = labelFor(children.get(i));

                if (sPath.startsWith(sName))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a synthetic child for a path that is not among the loaded items, or returns null. The
     * path must start with this node's path. The character right after that prefix must be '/' or
     * '\', and it becomes the delimiter. For a root with an empty path, '/' is preferred over '\'.
     */
    protected Object findNodeForPath(String path)
    {
        if (path == null || path.length() == 0)
        {
            return null;
        }

        String parentPath = getNodePath();
        if (!path.startsWith(parentPath))
        {
            return null;
        }

        // 47 and 92 are the char codes of '/' and '\'.
        int fSlash = 47;
        int bSlash = 92;
        String sDelimiter = "";

        if (parentPath.length() == 0)
        {
            if (path.indexOf(fSlash) != -1)
            {
                sDelimiter = String.valueOf((char) fSlash);
            }
            else if (path.indexOf(bSlash) != -1)
            {
                sDelimiter = String.valueOf((char) bSlash);
            }
        }
        else
        {
            char slash = path.charAt(parentPath.length());
            if (slash == fSlash || slash == bSlash)
            {
                sDelimiter = String.valueOf((char) slash);
            }
            else
            {
                return null;
            }
        }

        String[] sPathArray = StringUtil.split(path, sDelimiter);
        String[] sParentPathArray = StringUtil.split(parentPath, sDelimiter);

        String partialPath = "", displayText = "";
        // vCenter and host nodes always take the first path segment, whatever this node's depth.
        if (userObject instanceof VMHostVCenter)
        {
            partialPath = sPathArray[0];
            displayText = partialPath;

            return new VmwareFolderNode(displayText, partialPath); 
        }
        else if (userObject instanceof VmHost)
        {
            partialPath = sPathArray[0]; // get first layer outside vhost folder
            displayText = partialPath;

            return new PlaceholderVmNode(explorer, partialPath, displayText);
        }
        else if (userObject instanceof GuestVm)
        {
            // Only a path deeper than this node gives a child. Example: with a 2-segment parent
            // and a 3-segment path, the third segment becomes the name, and the child path is the
            // parent path plus the delimiter plus that name.
            if (sPathArray.length > sParentPathArray.length)
            {
                displayText = sPathArray[sParentPathArray.length];
                partialPath = new StringBuffer().append(parentPath).append(sDelimiter).append(displayText).toString();

                return new VmdkFileNode(explorer, displayText, partialPath);
            }
        }
        else if (userObject instanceof BackupEntry)
        {
            if (sPathArray.length > sParentPathArray.length)
            {
                displayText = sPathArray[sParentPathArray.length];
                partialPath = new StringBuffer().append(parentPath).append(sDelimiter).append(displayText).toString();

                return new VmwareFolderNode(displayText, partialPath);
            }
        }

        return null;
    }

    /**
     * Synchronized, and does nothing once loaded. Every failure leaves children null and loaded
     * false, so the next call tries again. Failures are a null or unknown user object, a thrown
     * exception, or nothing found at all.
     */
    protected synchronized void loadItems()
    {
        if (loaded)
            return; // nothing to load

        Collection newChildren;

        if (userObject == null)
        {
            children = null;
            return;
        }

        // Cleared before each attempt so that a failed load leaves no partial list.
        children = null;
        try
        {
            if (userObject instanceof VMHostVCenter)
            {
                newChildren = ((VMHostVCenter) userObject).listRootItems();
            }
            else if (userObject instanceof VmHost)
            {
                newChildren = ((VmHost) userObject).getSnapshotCollection();
            }
            else if (userObject instanceof BackupEntry)
            {
                newChildren = ((BackupEntry) userObject).getChildEntries();
            }
            else if (userObject instanceof GuestVm)
            {
                newChildren = ((GuestVm) userObject).getChildren();
            }
            else
            {
                return;
            }

            // A null result from the source still lets the childPaths placeholders below be added.
            if (newChildren != null)
            {
                children = new ArrayList(newChildren);
            }
        }
        catch (Exception ex)
        {
            // After an exception the childPaths merge is skipped as well.
            return;
        }

        // add any sub child vm paths that will be needed
        if (childPaths != null && childPaths.size() > 0)
        {
            String sPath;
            Object newChild;

            Iterator it = childPaths.iterator();

            while (it.hasNext())
            {
                sPath = (String) it.next();
                if (isPathInItemList(sPath))
                {
                    continue;
                }

                newChild = findNodeForPath(sPath);
                if (newChild != null)
                {
                    // add the new child node
                    if (children == null)
                    {
                        children = new ArrayList();
                    }

                    children.add(newChild);
                }
            }
        }

        if (children == null)
        {
            return;
        }

        // Sorting happens after the merge, so placeholders sort in with the real items.
        sortChildren(children); // Collections.sort requires ArrayList
        loaded = true;
    }

    /**
     * Copies up to iCount child nodes, starting at iStartingIndex, into items.
     * * @param iStartingIndex int The first item in the child list to be copied
     * * @param iCount int The maximum number of items to copy
     * * @return int The total number of items of this node, or -1 for invalid arguments
     */
    public int copyChildRange(Collection items, int iStartingIndex, int iCount)
    {
        // Returns -1 for null items, a negative start or a count of 0 or less. Otherwise it
        // returns the total item count, not the number copied. Example: with 10 children, start 8
        // and count 5, it copies 2 and returns 10.
        if (items == null || iStartingIndex < 0 || iCount <= 0)
        {
            return -1;
        }
        int iRtnValue = 0;
        int iChildCount;
        // Child nodes must exist before getChildCount is read.
        ensureChildNodes();
        iChildCount = getChildCount();
        if (iStartingIndex < iChildCount)
        {
            for (int i = iStartingIndex; i < iChildCount && iRtnValue < iCount; i++, iRtnValue++)
            {
                items.add(getChildAt(i));
            }
        }

        iRtnValue = getItemCount(); // now for the result

        return iRtnValue;
    }

    // creates the tree node for a child item
    protected BaseExplorerNode createChildNode(Object child, boolean bChildrenAllowed)
    {
        // An unknown child type gets an empty node with no user object and no paths.
        boolean allowsChildren;
        String label = "";
        Icon icon = null;

        if (child instanceof BackupEntry)
        {
            BackupEntry entry = (BackupEntry) child;
            allowsChildren = entry.isContainer();
            label = entry.getDisplayName();
            icon = JVMwareTreeExplorer.getEntryIcon(label, entry.getExtType());
        }
        else if (child instanceof GuestVm)
        {
            GuestVm vm = (GuestVm) child;
            allowsChildren = true;
            // This fallback label stays if the guest name lookup throws.
            label = "Unable to load GuestVM name";

            try
            {
                label = vm.getGuestName();
            }
            catch (HostServerException e1)
            {
            }
            // The plain VM icon stays if the power-state query throws.
            icon = JVMwareTreeExplorer.vmIcon;

            try
            {
                if (explorer.vmManager.isPoweredOn(vm))
                {
                    icon = JVMwareTreeExplorer.vmPoweredOnIcon;
                }
            }
            catch (HostServerException e)
            {
            }
        }
        else if (child instanceof VmdkFile)
        {
            allowsChildren = false;
            label = ((VmdkFile) child).getName();
            icon = JVMwareTreeExplorer.vmdkFileIcon;
        }
        else
        {
            return new JVMwareExplorerNode(explorer);
        }

        ArrayList newPaths = new ArrayList();

        // Hands down only the paths strictly below this child's label. Example: for "/dc/vm1",
        // "/dc/vm1/x" and "/dc/vm10/x" pass, while "/dc/vm1" and "/dc/vm2/x" do not.
        if (allowsChildren && childPaths != null && childPaths.size() > 0)
        {
            // each child path is assumed to be a CHILD of this path, i.e ../MyVMware/VMWare_Ubuntu-Ubuntu 64-bit/Dir
            // iterate through the list of child paths, and select any paths that would be a child path of the path of this new node
            String myUserObjectPath, sChildUserObjectPath;
            myUserObjectPath = labelFor(child);

            if (myUserObjectPath != null && !"".equals(myUserObjectPath))
            {
                for (Iterator it = childPaths.iterator(); it.hasNext(); )
                {
                    sChildUserObjectPath = (String) it.next();

                    if (sChildUserObjectPath != null && !"".equals(sChildUserObjectPath) && !sChildUserObjectPath.equals(myUserObjectPath) && sChildUserObjectPath.startsWith(myUserObjectPath)) // sChildUserObjectPath is a sub-child (sub window) path of this new NODE
                    {
                        newPaths.add(sChildUserObjectPath); // add to new sub-tree
                    }
                }
            }
        }

        // The new node inherits isDir from this node and receives only the paths collected above.
        return new JVMwareExplorerNode(explorer, child, this.backupSetInfo, icon, label, allowsChildren, true, this.isDir(), true, newPaths);
    }

    /**
     * Returns true only to the first caller. Being synchronized, two threads cannot both win, and
     * the flag is never reset.
     */
    public synchronized boolean tryBeginLoad()
    {
        if (loadStarted)
        {
            return false;
        }
        else
        {
            loadStarted = true;
            return true;
        }
    }

    /**
     * return the cache stamp of this node.
     */
    public long getCacheStamp()
    {
        return cacheStamp;
    }

    /**
     * Sets the cache stamp of this node.
     */
    public void setCacheStamp(long cacheStamp)
    {
        this.cacheStamp = cacheStamp;
    }
}
