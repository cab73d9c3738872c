/*
 * Builds a tree in which each level wraps one FileSelectionNode together with its child list and
 * per-tree flags. Children come either lazily from the node's child objects through loadChildren,
 * which wraps them as normal nodes, or from ensureNode, which creates extend nodes for each
 * segment of a slash-separated path. findNode searches depth-first and loads children on demand;
 * getSortedChildren and takeChildren order children with SelectionNodeComparator. Entry building
 * and VDDK delta work are passed to the node through FileSelectionNode's static helpers.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class SelectionTree
{
    /**
     * Null only in a tree made by the no-argument constructor; copy uses that constructor and
     * fills the node only if the source had one.
     */
    private FileSelectionNode node;
    private ArrayList children;
    /**
     * Once true, loadChildren stops fetching from the node and only recurses into existing
     * children. Extend nodes start with it set to true because they have no child objects to list.
     */
    private boolean childrenLoaded;
    private boolean finished;
    private SelectionTree parent;
    /**
     * Cleared by unselect. An unselectable tree fails matchesFilter, and releaseVddkTree skips it
     * together with its whole subtree.
     */
    private boolean selectable;
    private boolean skipped;
    /**
     * Set through setHasFlag and read through hasFullFlag; nothing in this class clears them.
     */
    private boolean hasFull;
    private boolean hasDelta;
    private final EntryFactory factory;

    private SelectionTree(EntryFactory factory, BackupSession backupSet)
    {
        this.factory = factory;
        children = new ArrayList();
        childrenLoaded = false;
        finished = false;
        parent = null;
        selectable = true;
        skipped = false;
        hasFull = false;
        hasDelta = false;
        node = new FileSelectionNode(factory, backupSet, null);
    }

    private SelectionTree(EntryFactory factory, ObjectRef item)
    {
        this.factory = factory;
        children = new ArrayList();
        childrenLoaded = false;
        finished = false;
        parent = null;
        selectable = true;
        skipped = false;
        hasFull = false;
        hasDelta = false;
        node = new FileSelectionNode(factory, item, null);
    }

    private SelectionTree(EntryFactory factory, String path)
    {
        this.factory = factory;
        children = new ArrayList();
        childrenLoaded = false;
        finished = false;
        parent = null;
        selectable = true;
        skipped = false;
        hasFull = false;
        hasDelta = false;
        node = new FileSelectionNode(factory, path, null);
        childrenLoaded = true;
    }

    /**
     * Wraps an existing node; only an extend node is marked as having its children already loaded.
     */
    private SelectionTree(EntryFactory factory, FileSelectionNode node)
    {
        this.factory = factory;
        children = new ArrayList();
        childrenLoaded = false;
        finished = false;
        parent = null;
        selectable = true;
        skipped = false;
        hasFull = false;
        hasDelta = false;
        this.node = node;
        if ("extend".equals(node.getKind()))
            childrenLoaded = true;
    }

    /**
     * Leaves node null; only copy uses this constructor.
     */
    private SelectionTree(EntryFactory factory)
    {
        this.factory = factory;
        children = new ArrayList();
        childrenLoaded = false;
        finished = false;
        parent = null;
        selectable = true;
        skipped = false;
        hasFull = false;
        hasDelta = false;
    }

    public FileSelectionNode getNode()
    {
        return node;
    }

    /**
     * Sorts the live child list in place, so the new order persists, and then returns it as an
     * array.
     */
    public SelectionTree[] getSortedChildren()
    {
        if (children.size() > 0)
            sortChildren(children);
        return (SelectionTree[])(SelectionTree[])children.toArray(new SelectionTree[children.size()]);
    }

    protected void sortChildren(ArrayList childList)
    {
        Collections.sort(childList, new SelectionNodeComparator(this));
    }

    /**
     * Stops at any node whose path appears in visiblePathList, leaving that subtree untouched. An
     * unloaded tree turns each child object of its node into a normal SelectionTree. With
     * autoSeal, each new child loads its own children at once, so the whole subtree is read;
     * otherwise only one level is added. Children added here get no parent link, and a node with
     * no child objects is still marked as loaded.
     */
    private void loadChildren(boolean autoSeal, ArrayList visiblePathList)
    {
        if (node == null)
            return;
        for (int count = 0; visiblePathList != null && count < visiblePathList.size(); count++)
            if (node.getPath().equals(visiblePathList.get(count)))
                return;

        if (childrenLoaded)
        {
            if (children != null)
            {
                for (Iterator iter = children.iterator(); iter.hasNext();)
                    ((SelectionTree)iter.next()).loadChildren(autoSeal, visiblePathList);

            }
        } else
        {
            Collection items = FileSelectionNode.getChildrenOf(node);
            if (items != null)
            {
                for (Iterator iter = items.iterator(); iter.hasNext();)
                {
                    SelectionTree subNode = new SelectionTree(factory, (ObjectRef)iter.next());
                    if (autoSeal)
                        subNode.loadChildren(autoSeal, visiblePathList);
                    children.add(subNode);
                }

            }
            childrenLoaded = true;
        }
    }

    /**
     * Prunes with String.contains, not a prefix test: a search for "docs/a" continues below a node
     * with path "docs" or "a", but returns null at a node "img" without loading it. Children are
     * loaded one level at a time as the search descends, so a search can fill in unloaded parts of
     * the tree.
     */
    public SelectionTree findNode(String path)
    {
        if (node != null)
        {
            if (!path.contains(node.getPath()))
                return null;
            if (path.equals(node.getPath()))
                return this;
        }
        if (!childrenLoaded)
            loadChildren(false, null);
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            SelectionTree subNode = ((SelectionTree)iter.next()).findNode(path);
            if (subNode != null)
                return subNode;
        }

        return null;
    }

    protected void addChild(SelectionTree subNode)
    {
        children.add(subNode);
    }

    /**
     * Looks only at direct children and matches the full path, so ensureNode passes cumulative
     * paths such as "a/b", not single segments.
     */
    protected SelectionTree findChild(String path)
    {
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            SelectionTree subNode = (SelectionTree)iter.next();
            FileSelectionNode dirNode = subNode.node;
            if (dirNode != null && dirNode.getPath().equals(path))
                return subNode;
        }

        return null;
    }

    /**
     * Walks a slash-separated path from this tree, building the path one segment at a time: for
     * "a/b/c" it finds or creates "a", then "a/b", then "a/b/c". Missing levels are created as
     * extend nodes. Only the last node receives the item and enabled flag, overwriting what it
     * had, even when that node already existed. Created nodes get no parent link.
     */
    public SelectionTree ensureNode(String path, ObjectRef item, boolean enabled)
    {
        SelectionTree current = this;
        String subPath = "";
        String remainingPath = path;
        do
        {
            int pos = remainingPath.indexOf("/");
            if (pos >= 0)
            {
                if (subPath.length() > 0)
                    subPath = (new StringBuffer()).append(subPath).append("/").toString();
                subPath = (new StringBuffer()).append(subPath).append(remainingPath.substring(0, pos)).toString();
                SelectionTree next = current.findChild(subPath);
                if (next == null)
                {
                    next = new SelectionTree(factory, subPath);
                    current.addChild(next);
                }
                current = next;
                remainingPath = remainingPath.substring(pos + 1);
            } else
            {
                if (subPath.length() > 0)
                    subPath = (new StringBuffer()).append(subPath).append("/").toString();
                subPath = (new StringBuffer()).append(subPath).append(remainingPath).toString();
                SelectionTree last = current.findChild(subPath);
                if (last == null)
                {
                    last = new SelectionTree(factory, subPath);
                    current.addChild(last);
                }
                FileSelectionNode node = last.node;
                node.setItem(item);
                node.setEnabled(enabled);
                return last;
            }
        } while (true);
    }

    public SelectionTree getParent()
    {
        return parent;
    }

    public void setParent(SelectionTree parent)
    {
        this.parent = parent;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void markFinished()
    {
        finished = true;
    }

    public boolean isVmNode()
    {
        return node != null && node.getItem() instanceof VirtualMachine2;
    }

    public boolean matchesFilter(EntryFilter filter)
    {
        return selectable && node != null && node.matchesFilter(filter);
    }

    public void unselect()
    {
        selectable = false;
    }

    /**
     * True after skip(), and also whenever the node's VM is ready and accessible, whether or not
     * skip() was called.
     */
    public boolean isSkipped()
    {
        return skipped || node != null && node.isVmAvailable();
    }

    public void skip()
    {
        skipped = true;
    }

    public boolean hasEntry(boolean isDelta)
    {
        return node != null && node.getEntry(isDelta) != null;
    }

    /**
     * Builds a new entry on each call; hasEntry only reports whether the node holds a stored entry
     * for that mode.
     */
    public BackupFileEntry getEntry(BackupSession backupSet, boolean isDelta)
    {
        return node == null ? null : FileSelectionNode.resolveEntryOf(node, backupSet, isDelta);
    }

    public BackupFileEntry restoreVddkEntry(BackupSession backupSet, String vddkPath, boolean isDelta, boolean param3, BackupSetEvent auditSist, ObcRes messageTranslator)
    {
        return node == null ? null : FileSelectionNode.restoreVddkEntryOf(node, backupSet, vddkPath, isDelta, param3, auditSist, messageTranslator);
    }

    public boolean hasFullFlag(boolean isDelta)
    {
        if (isDelta)
            return hasDelta;
        else
            return hasFull;
    }

    public void setHasFlag(boolean isDelta)
    {
        if (isDelta)
            hasDelta = true;
        else
            hasFull = true;
    }

    public SelectionTree findTopLevel()
    {
        return findChild(BackupSession.getTopLevelPath());
    }

    /**
     * Returns the top-level child's children in sorted order and empties its list, or returns null
     * when there is no top-level child. childrenLoaded is not reset, so if it was already true, a
     * later loadChildren will not refill the list.
     */
    public SelectionTree[] takeChildren()
    {
        SelectionTree topLevel = findTopLevel();
        if (topLevel != null)
        {
            SelectionTree snodes[] = topLevel.getSortedChildren();
            topLevel.children.clear();
            return snodes;
        } else
        {
            return null;
        }
    }

    public void appendChild(SelectionTree selectiontree)
    {
        children.add(selectiontree);
    }

    public String getVmIdentifier()
    {
        if (isVmNode())
            return ((VirtualMachine2)node.getItem()).getVmId();
        else
            return null;
    }

    /**
     * Walks depth-first over selectable trees only. An unselected tree ends the walk at that
     * point, so its descendants are not visited even if they are selectable.
     */
    public void releaseVddkTree()
    {
        if (selectable)
        {
            if (node != null)
                FileSelectionNode.releaseVddkOf(node);
            for (Iterator iter = children.iterator(); iter.hasNext(); ((SelectionTree)iter.next()).releaseVddkTree());
        }
    }

    /**
     * Copies this tree's node and, recursively, every ancestor, but the new child list holds the
     * same SelectionTree objects as the original. The parent copy comes from the parent's own
     * copy, so it lists the original children, not this copy.
     */
    public SelectionTree copy()
    {
        SelectionTree dirNode = new SelectionTree(factory);
        if (node != null)
            dirNode.node = node.copy();
        for (Iterator iter = children.iterator(); iter.hasNext(); dirNode.children.add(iter.next()));
        dirNode.childrenLoaded = childrenLoaded;
        dirNode.finished = finished;
        if (parent != null)
            dirNode.parent = parent.copy();
        dirNode.selectable = selectable;
        dirNode.skipped = skipped;
        dirNode.hasFull = hasFull;
        dirNode.hasDelta = hasDelta;
        return dirNode;
    }

    /**
     * Package-level entry points; the marker argument is ignored.
     */
    SelectionTree(EntryFactory factory, BackupSession backupSet, PackageAccessMarker paramaccessmarker)
    {
        this(factory, backupSet);
    }

    SelectionTree(EntryFactory factory, FileSelectionNode node, PackageAccessMarker paramaccessmarker)
    {
        this(factory, node);
    }

    /**
     * Static accessors that SelectionNodeComparator uses to read a tree's node.
     */
    static FileSelectionNode getNodeOf(SelectionTree selectiontree)
    {
        return selectiontree.node;
    }

    static void loadChildrenOf(SelectionTree selectiontree, boolean flag, ArrayList arraylist)
    {
        selectiontree.loadChildren(flag, arraylist);
    }

}
