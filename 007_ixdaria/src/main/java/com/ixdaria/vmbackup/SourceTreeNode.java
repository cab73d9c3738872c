package com.ixdaria.vmbackup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Tree node whose children are pulled from its SourceEntry on first expansion and then cached.
 * Nodes created here never get a parent set; only setParent assigns one.
 */
public class SourceTreeNode {
    private SourceEntry source;
    private ArrayList children;
    private boolean expanded;
    private boolean completed;
    private SourceTreeNode parent;
    private boolean enabled;
    private boolean pruned;
    private final SourceTreeBuilder owner;
    
    
    /**
     * Makes a new SourceTreeNode object.
     * 
     * @param vCenter - the root VCenter directory it represents.
     */
    SourceTreeNode(SourceTreeBuilder owner, VMHostVCenter vCenter) {
        this.owner = owner;
        children = new ArrayList();
        expanded = false;
        completed = false;
        parent = null;
        enabled = true;
        pruned = false;
        
        source = new SourceEntry(owner, vCenter);
    }
    
    
    /**
     * Makes a new SourceTreeNode object.
     * 
     * @param owner - the builder that created this node.
     * @param entry - the managed entity it represents.
     */
    SourceTreeNode(SourceTreeBuilder owner, ManagedEntityConfig entry) {
        this.owner = owner;
        children = new ArrayList();
        expanded = false;
        completed = false;
        parent = null;
        enabled = true;
        pruned = false;
        
        source = new SourceEntry(owner, entry);
    }
    
    
    /**
     * Makes a new SourceTreeNode object.
     * 
     * @param path - the virtual path it represents.
     */
    SourceTreeNode(SourceTreeBuilder owner, String path) {
        this.owner = owner;
        children = new ArrayList();
        expanded = false;
        completed = false;
        parent = null;
        enabled = true;
        pruned = false;
        
        source = new SourceEntry(owner, path);
        // Virtual nodes start expanded, so expansion never asks their source for children. They
        // receive children only through addEntryPath or addChild.
        expanded = true;
    }
    
    
    /**
     * Makes a new SourceTreeNode object.
     * 
     * @param owner - the builder that created this node.
     * @param source - the detail of the node.
     */
    SourceTreeNode(SourceTreeBuilder owner, SourceEntry source) {
        this.owner = owner;
        children = new ArrayList();
        expanded = false;
        completed = false;
        parent = null;
        enabled = true;
        pruned = false;
        
        this.source = source;
        // Applies the same rule as the path constructor to a prebuilt "extend" entry.
        if ("extend".equals(source.getType()))
            expanded = true;
    }


    /**
     * Gets the source of this branch, i.e. physical location or managed entity from which
     * files are sourced.
     * 
     * @return the source data point.
     */
    public SourceEntry getSource() {
        return source;
    }
    
    
    /**
     * Gets all children of this branch, in a sorted order.
     * 
     * @return the array of children.
     */
    public SourceTreeNode[] getSortedChildren() {
        // Sorts the live list in place, so later iterations see the sorted order. The returned
        // array is a new copy.
        if (children.size() > 0)
            sortChildren(children);

        return (SourceTreeNode[])children.toArray(new SourceTreeNode[children.size()]);
    }
    
    
    /**
     * Sorts the children of this branch into ascending order.
     * 
     * @param childList - the collection of children nodes to sort.
     */
    protected void sortChildren(ArrayList childList) {
        Collections.sort(childList, new SourceNodeComparator(this));
    }


    /**
     * Expands this node, pulling its children into its node list.
     * 
     * @param recursive - true if it should expand recursively.
     * @param excluded - the exclusion list to follow.
     */
    private void expandChildren(boolean recursive, ArrayList excluded) {
        if (source == null)
            return;

        // Exclusion is an exact match on the extend path. An excluded node is neither loaded nor
        // descended into, so its whole subtree is skipped.
        for (int i = 0; excluded != null && i < excluded.size(); i++)
            if (source.getExtendPath().equals(excluded.get(i)))
                return;
        
        // An already expanded node is not reloaded. Its existing children are recursed into even
        // when recursive is false.
        if (expanded) {
            if (children != null) {
                for (Iterator e = children.iterator(); e.hasNext(); ) {
                    SourceTreeNode node = (SourceTreeNode)e.next();
                    
                    node.expandChildren(recursive, excluded);
                }
            }
        } else {
            Collection nodeChildren = SourceEntry.childrenOf(source);

            if (nodeChildren != null)
                for (Iterator e = nodeChildren.iterator(); e.hasNext(); ) {
                    // Every child from the source must be a ManagedEntityConfig, or the cast
                    // throws. That includes the vCenter list of the root.
                    SourceTreeNode node = new SourceTreeNode(owner, (ManagedEntityConfig)e.next());
                    
                    if (recursive)
                        node.expandChildren(recursive, excluded);
                    
                    children.add(node);
                }

            // Set even when the source had no children, so later calls never query it again.
            expanded = true;
        }
    }


    /**
     * Finds a node specified by the reference path passed in.
     * 
     * @param path - the path to the node.
     * 
     * @return the found node, or null if not found.
     */
    public SourceTreeNode findNode(String path) {    
        // Subtrees are pruned by substring, not prefix: a node is searched only if its path occurs
        // somewhere in the target, and a hit needs exact equality. The root's "" matches
        // everything. Example: for "x/a", a node with path "a" is still descended into.
        if (source != null) {
            if (path.contains(source.getExtendPath())) {
                if (path.equals(source.getExtendPath()))
                    return this;
            } else
                return null;
        }

        // Lookup expands non-recursively, one level per visited node, loading entities only along
        // the branches it passes through.
        if (!expanded)
            expandChildren(false, null);
        
        for (int i = 0; i < children.size(); i++) {
            SourceTreeNode current = ((SourceTreeNode)children.get(i)).findNode(path);

            if (current != null)
                return current;
        }
        
        return null;
    }


    /**
     * Adds a new path into the owner node list.
     * 
     * @param entryName - the path to add.
     * @param entry - the managed entity to set on the added node.
     * @param included - true if the path is included in the current backup set.
     * 
     * @return the added node.
     */
    public SourceTreeNode addEntryPath(String entryName, ManagedEntityConfig entry, boolean included) {
        SourceTreeNode currentNode = this;
        String dname;
        
        String entryPath = "";
        String folderName = entryName;
        
        // Creates or reuses one virtual node per cumulative prefix. Example: "a/b/c" walks "a",
        // then "a/b", and ends at the leaf "a/b/c".
        while ((dname = folderName).indexOf("/") >= 0) {
            if (entryPath.length() > 0)
                entryPath += "/";

            dname = folderName.substring(0, folderName.indexOf("/"));
            entryPath += dname;
            
            SourceTreeNode node = currentNode.findChildByName(entryPath);
            if (node == null) {
                node = new SourceTreeNode(owner, entryPath);
                currentNode.addChild(node);
            }
            
            currentNode = node;
            folderName = folderName.substring(folderName.indexOf("/") + 1);
        }
        
        if (entryPath.length() > 0)
            entryPath += "/";
        
        entryPath += folderName;

        SourceTreeNode node = currentNode.findChildByName(entryPath);
        
        if (node == null) {
            node = new SourceTreeNode(owner, entryPath);
            currentNode.addChild(node);
        }
        
        SourceEntry src  = node.source;
        
        // The leaf keeps type "extend" after the entity is set. getExtendPath still returns the
        // path, isAccessible does not filter it, and resolveFile uses createFromPath unless the
        // entity is a FileRestoreItem.
        src.setEntry(entry);
        src.setIncluded(included);
        
        return node;
    }


    /**
     * Gets the parent of this node.
     * 
     * @return the parent, or null if there is none.
     */
    public SourceTreeNode getParent() {
        return parent;
    }


    /**
     * Sets the parent node to the one passed in.
     * 
     * @param parent - the parent node.
     */
    public void setParent(SourceTreeNode parent) {
        this.parent = parent;
    }


    /**
     * Adds a new child node to this branch.
     * 
     * @param child - the child to append.
     */
    public void appendChild(SourceTreeNode child) {
        children.add(child);
    }
    
    
    /**
     * Adds a new child node to this branch.
     * 
     * @param child - the node to add.
     */
    protected void addChild(SourceTreeNode child) {
        // Like appendChild, this does not set the child's parent.
        children.add(child);
    }


    /**
     * Finds a child node of the reference path.
     * 
     * @param childName - the partial path to look for
     * 
     * @return the found child, or null if not found.
     */
    protected SourceTreeNode findChildByName(String childName) {
        SourceEntry source = null;
        
        for (int i = 0; i < children.size(); i++) {
            source = (((SourceTreeNode)children.get(i))).source;
            // Compares the full cumulative path, not just the last segment.
            if (source != null && source.getExtendPath().equals(childName))
                return (SourceTreeNode)children.get(i);
        }

        return null;
    }


    /**
     * Checks if the source branch has a file associated with it.
     * 
     * @param isExtended - true to check the extended file, false for the normal one.
     * 
     * @return true if there is a file, false otherwise.
     */
    public boolean hasFile(boolean isExtended) {
        return (source != null && source.getFile(isExtended) != null);
    }
    
    
    /**
     * Resolves the actual file represented by this node based on the host it is
     * associated with.
     * 
     * @param vcenter - the host.
     * 
     * @return the physical node.
     */
    public BackupNode resolveFile(VMHostVCenter vcenter) {
        return (source != null ? source.resolveFile(vcenter) : null);
    }


    /**
     * Checks if this node is a candidate for backup under the quota passed in.
     * 
     * @param quotaItem - the quota to check against.
     * 
     * @return true if accessible, false otherwise.
     */
    public boolean isAccessible(QuotaItem quotaItem) {
        // A disabled node is never accessible, whatever the quota filters say.
        return (enabled && source != null && source.isAccessible(quotaItem));
    }
    
    
    /**
     * Flags this node as not being backed up under any circumstance.
     */
    public void disable() {
        enabled = false;
    }
    
    
    /**
     * Determines if this node has been excluded from processing for some reason.
     * 
     * @return true if not to be processed, false otherwise.
     */
    public boolean isExcluded() {
        // A node counts as excluded if it was pruned, or if its source is a synced, powered-on VM.
        return (pruned || (source != null && source.isSpecial()));
    }
    
    
    /**
     * Marks this node as excluded from processing.
     */
    public void markExcluded() {
        pruned = true;
    }
    
    
    /**
     * Determines if this node has been completed already.
     * 
     * @return true if it has been completed, false otherwise.
     */
    public boolean isCompleted() {
        return completed;
    }
    
    
    /**
     * Marks this node as being completed.
     */
    public void markCompleted() {
        completed = true;
    }
    
    
    /**
     * Finds the child node at the hidden VM path.
     * 
     * @return the found node, or null if not found.
     */
    public SourceTreeNode findRootNode() {
        // Only direct children are searched.
        return findChildByName(VMHostVCenter.getVmHiddenPath());
    }


    /**
     * Extracts the child collection from the specific child node of the tree.
     * 
     * @return the collection found.
     */
    public SourceTreeNode[] takeChildren() {
        // Hands over the anchor's sorted children and empties its list. A second call returns an
        // empty array, since the anchor stays expanded and is not reloaded. Returns null when
        // there is no anchor.
        SourceTreeNode anchor = findRootNode();
        
        if (anchor != null) {
            SourceTreeNode[] children = anchor.getSortedChildren();
            
            anchor.children.clear();
            return children;
        } else
            return null;
    }


    static SourceEntry getSourceOf(SourceTreeNode node) {
        return node.source;
    }


    static void expandNode(SourceTreeNode node, boolean recursive, ArrayList excluded) {
        node.expandChildren(recursive, excluded);
    }
}
