package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/*
 * A tree-node that represents a Exchange Folder entry
 */
class ExchangeFolderNode
    extends ExplorerNode2
{
    /**
     * Item type of this folder. It picks the sort date for mail items and is passed to
     * resolveItemType for children.
     */
    protected byte itemType;
    // sub-folders and mail items of this folder
    protected MAPINodes.MAPINode[] subFolders;
    protected MAPINodes.MAPINode[] mailItems;
    /**
     * Filter paths under this node, or null when no filter applies. Paths missing from a listing
     * are added as PlaceholderNode children.
     */
    protected ArrayList filterPaths;
    // owning explorer
    private final JMSExchangeMailTreeExplorer treeExplorer;

    public ExchangeFolderNode(JMSExchangeMailTreeExplorer treeExplorer)
    {
        super();
        this.treeExplorer = treeExplorer;
        itemType = 0;
        subFolders = null;
        mailItems = null;
        filterPaths = null;
    }

    public ExchangeFolderNode(JMSExchangeMailTreeExplorer treeExplorer, Object fEntry, BackupSet handler,
                              Icon ic, String dispText, byte mailMode, boolean isFolder,
                              boolean bold, boolean leafEnabled, boolean visible, ArrayList filterPaths)
    {
        super(fEntry, handler, ic, dispText, isFolder, bold, leafEnabled, visible);
        this.treeExplorer = treeExplorer;
        itemType = mailMode;
        subFolders = null;
        mailItems = null;

        // Keep only the filter paths under this node, so each level hands a shorter list to its
        // children.
        this.filterPaths = filterList(filterPaths);
    }

    /**
     * Filter the input path list down to the paths under this node.
     *
     * @param filterPaths ArrayList
     * @return ArrayList
     */
    protected ArrayList filterList(ArrayList filterPaths)
    {
        if (filterPaths == null)
        {
            return null;
        }
        // Without a MAPINodes.MAPINode there is no path to test, so the list is kept whole.
        if (!(userObject instanceof MAPINodes.MAPINode))
        {
            // not a MAPINodes.MAPINode
            return filterPaths;
        }
        ArrayList result = new ArrayList();
        // get this node's path
        MAPINodes.MAPINode mapiNode = (MAPINodes.MAPINode) userObject;
        String nodePath = mapiNode.getPath();
        for (int i = 0; i < filterPaths.size(); i++)
        {
            Object obj = filterPaths.get(i);
            if (!(obj instanceof String))
            {
                continue;
            }
            String path = (String) obj;
            if (JTreeExplorer.isSubPath(nodePath, path))
            {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * If this node represents a MAPI node, its path will be returned.
     *
     * @return a path (may also be an empty string)
     */
    public String getFilePath()
    {
        if (!(userObject instanceof MAPINodes.MAPINode))
        {
            return "";
        }
        return ((MAPINodes.MAPINode) userObject).getPath();
    }

    /**
     * Expands the children with the expandable flag temporarily set to the given value.
     *
     * @param isExpanded value of the expandable flag while expanding.
     */
    public void setExpanded(boolean isExpanded)
    {
        // expandable is restored afterwards, so the flag differs only while expandChildren runs.
        boolean realIcon = expandable;
        if (realIcon != isExpanded)
        {
            expandable = isExpanded;
        }
        expandChildren();
        expandable = realIcon;
    }

    /**
     * Load the items and add a child node for each sub-folder.
     */
    protected void populate()
    {
        // Only sub-folders become tree children here. Mail items are created on demand by
        // fillFiles.
        loadFiles();
        if (subFolders == null)
        {
            return;
        }
        for (int i = 0; i < subFolders.length; i++)
        {
            // populate nodes that will be folders
            add(createChild(subFolders[i], true));
        }
    }

    /**
     * Returns the number of mail items in this node.
     *
     * @return The number of mail items
     */
    public int getFileCount()
    {
        // this will always load children
        loadFiles();
        return mailItems == null ? 0 : mailItems.length;
    }

    /**
     * Populate the sub-folder and mail item arrays for this node; only executes once.
     */
    protected synchronized void loadFiles()
    {
        // Synchronized and guarded by filesLoaded, so a successful load runs once per node.
        // filesLoaded is set only at the end, so an empty or failed listing returns early and is
        // retried on the next call.
        if (filesLoaded)
        {
            return;
        }

        Object[] allObjects = null;
        // A PlaceholderNode is never listed from the backup; its children come only from the
        // filter paths.
        if (!(this.userObject instanceof PlaceholderNode))
        {
            MAPINodes allCollections = null;
            try
            {
                allCollections = treeExplorer.backupManager.list(getFilePath());
            }
            catch (Exception ex)
            {
                // eat up
            }
            // A failed listing counts as empty and returns before any filter path is appended.
            if (allCollections == null || allCollections.size() <= 0)
            {
                return;
            }
            allObjects = allCollections.toArray();
        }

        // Append any path that cannot be found in this level
        if (filterPaths != null)
        {
            ArrayList filteredList = new ArrayList();
            int loopControl = allObjects == null ? 0 : allObjects.length;
            for (int s = 0; s < loopControl; s++)
            {
                filteredList.add(allObjects[s]);
            }
            // append path that cannot be found from 'allObjects'
            for (int k = 0; k < filterPaths.size(); k++)
            {
                Object obj = filterPaths.get(k);
                if (!(obj instanceof String))
                {
                    continue;
                }
                String path = (String) obj;
                if (JMSExchangeMailTreeExplorer.containsPath(filteredList, path))
                {
                    // if the path is already under current node, skip it
                    continue;
                }
                // get this node's path
                MAPINodes.MAPINode mapiNode = (MAPINodes.MAPINode) userObject;
                String nodePath = mapiNode.getPath();
                // cut the path after the first level below this node
                int i = path.indexOf(FileOps.getSeparator(path), nodePath.length() + 1);
                String induceRootFolder = path;
                if (i >= 0)
                {
                    induceRootFolder = path.substring(0, i);
                }

                String mapiType = mapiNode.getType(); // parent node's mapi type
                boolean isPlaceHolderPath;
                String placeHolderPathType = "IPM.Document";
                // Placeholder type follows the parent: SERVER_TYPE gives PRIVATE_STORE_TYPE,
                // PRIVATE_STORE_TYPE gives USER_TYPE, and anything else gives IPM.Document. Under
                // these three types the placeholder is always a folder.
                if ("PRIVATE_STORE_TYPE".equals(mapiType))
                {
                    placeHolderPathType = "USER_TYPE";
                    isPlaceHolderPath = true;
                }
                else if ("SERVER_TYPE".equals(mapiType))
                {
                    placeHolderPathType = "PRIVATE_STORE_TYPE";
                    isPlaceHolderPath = true;
                }
                else if ("USER_TYPE".equals(mapiType))
                {
                    isPlaceHolderPath = true;
                }
                else
                {
                    // Deeper down, a placeholder is a folder only if the filter path goes further
                    // or a later filter path lies under it. Otherwise it is treated as a mail
                    // item.
                    isPlaceHolderPath = false;
                    if (i < 0)
                    {
                        // a later filter path lies under this path
                        for (int r = k + 1; r < filterPaths.size(); r++)
                        {
                            String rPath = (String) filterPaths.get(r);
                            boolean isChild = JTreeExplorer.isSubPath(path, rPath);
                            if (!isChild)
                            {
                                continue;
                            }
                            isPlaceHolderPath = true;
                            break;
                        }
                    }
                    else if (i >= 0)
                    {
                        // the path goes deeper than the next level
                        isPlaceHolderPath = true;
                    }
                }

                // get display name of this node
                String dName = FileOps.getName(induceRootFolder);

                MAPINodes.MAPINode subFolder =
                    new PlaceholderNode(mapiNode.getServerName(), induceRootFolder, placeHolderPathType,
                                        isPlaceHolderPath, dName);
                filteredList.add(subFolder);
            }

            // convert the filteredList back to an array
            if (filteredList.size() > loopControl)
            {
                allObjects = filteredList.toArray(new MAPINodes.MAPINode[0]);
            }
        }

        if (allObjects == null)
        {
            return;
        }

        //Array of type MAPINodes.MAPINode; dirs should be contained in "subFolders"
        ArrayList folders = new ArrayList();
        //Array of type MAPINodes.MAPINode; mail items (files)
        ArrayList mailItems = new ArrayList();

        // split the objects into folders and mail items
        for (int i = 0; i < allObjects.length; i++)
        {
            if (allObjects[i] instanceof MAPINodes.MAPINode)
            {
                MAPINodes.MAPINode node = (MAPINodes.MAPINode) allObjects[i];
                if (node.isDir())
                {
                    folders.add(node);
                }
                else
                {
                    mailItems.add(node);
                }
            }
        }

        // Sub-folders are sorted by display name, ignoring case. Mail items are sorted newest
        // first, by send date for item types 57 and 58 and by received date otherwise.
        this.subFolders = (MAPINodes.MAPINode[]) folders.toArray(new MAPINodes.MAPINode[0]);
        this.mailItems = (MAPINodes.MAPINode[]) mailItems.toArray(new MAPINodes.MAPINode[0]);

        if (subFolders != null && subFolders.length > 0)
        {
            sortByName(subFolders);
        }
        if (this.mailItems != null && this.mailItems.length > 0)
        {
            if (itemType == 57 || itemType == 58)
            {
                sortBySendDate(this.mailItems);
            }
            else
            {
                sortByRecDate(this.mailItems);
            }
        }
        filesLoaded = true;
    }

    /**
     * Override this method to allow sub-classes to control fill-mechanics.
     *
     * @param buffer     Collection to fill with children.
     * @param totalCount number of children to start at.
     * @param chunkSize  number of children to use.
     * @return the total number of children you <i>could</i> fill if you were to fill everything.
     */
    public int fillChildren(Collection buffer, int totalCount, int chunkSize)
    {
        // Returns -1 for a null buffer, a negative start or a non-positive chunk size.
        if (buffer == null || totalCount < 0 || chunkSize <= 0)
        {
            return -1;
        }

        // Expand children to create all sub-folders.
        expandChildren();

        // Add the mail items to the collection.
        return fillFiles(buffer, totalCount, chunkSize);
    }

    /**
     * Override this method to allow different node types to fill in their files.
     *
     * @param collection Collection to fill with children.
     * @param totalCount number of children to start at.
     * @param numNodes   number of children to use.
     * @return the total number of children you <i>could</i> fill if you were to fill everything.
     */
    protected int fillFiles(Collection collection, int totalCount, int numNodes)
    {
        int filesCount = getFileCount();

        // totalCount is the start index into mailItems. With 10 items, start 8 and chunk 5, two
        // children are added and 10 is returned.
        for (int curCount = 0; (curCount < numNodes) && (totalCount < filesCount); totalCount++)
        {
            // add the mail item at index 'totalCount'
            collection.add(createChild(mailItems[totalCount], false));
            curCount++;
        }
        return filesCount;
    }

    /**
     * Returns the name of the object to display in a tree.
     *
     * @param mn The object for which to return the name
     * @return the display name, or an empty string if the node is null
     */
    protected String getNodeDisplayName(MAPINodes.MAPINode mn)
    {
        if (mn == null)
        {
            return "";
        }
        String label = mn.getDisplayName();
        // A null display name is returned as is.
        if (label != null && label.indexOf(JMSExchangeMailTreeExplorer.pathSeparator) != -1)
        {
            label = StringUtil.replace(label, JMSExchangeMailTreeExplorer.pathSeparator, "\\");
        }
        return label;
    }

    protected void sortByName(Object[] o)
    {
        Arrays.sort(o, new NameComparator(this));
    }

    protected void sortBySendDate(Object[] o)
    {
        Arrays.sort(o, new SendDateComparator(this));
    }

    protected void sortByRecDate(Object[] o)
    {
        Arrays.sort(o, new RecDateComparator(this));
    }

    /**
     * Create a new node as a child of this node.
     *
     * @param obj   a MAPINodes.MAPINode.
     * @param isDir if this should be considered a folder.
     * @return a node that can be added to the tree.
     */
    protected ExplorerNode2 createChild(Object obj, boolean isDir)
    {
        if (!(obj instanceof MAPINodes.MAPINode))
        {
            // A non-MAPINodes.MAPINode gets an empty folder node.
            return new ExchangeFolderNode(treeExplorer);
        }
        MAPINodes.MAPINode mNode = (MAPINodes.MAPINode) obj;
        String subject = "";
        if (mNode instanceof MAPINodes.MAPIMailNode)
        {
            subject = ((MAPINodes.MAPIMailNode) mNode).getSubject();
        }

        String extType = mNode.getType();

        Icon subIcon = ExchangeIcons.getNodeIcon(isDir, extType, subject);

        // Children inherit the operations handler, the leaf-enabled flag and this node's filter
        // paths, which each child narrows to its own path.
        ExchangeFolderNode subNode =
            new ExchangeFolderNode(treeExplorer, mNode, provider, subIcon, getNodeDisplayName(mNode),
                                   JMSExchangeMailTreeExplorer.resolveItemType(extType, isDir, itemType), isDir, true,
                                   getLeafEnabled(), true, filterPaths);

        return subNode;
    }

    /**
     * Add a placeholder-node, to let the tree-explorer know it has children to be added.
     * <p>
     * NOTE: not added when not in flat view and the parent's item type is 33
     */
    public void addLazyChild()
    {
        // Flat view always adds the placeholder. Otherwise children of a folder with item type 33
        // get none.
        if (!treeExplorer.flatView)
        {
            TreeNode parent = getParent();
            if (parent instanceof ExchangeFolderNode && ((ExchangeFolderNode) parent).itemType == 33)
            {
                return;
            }
        }
        super.addLazyChild();
    }
}
