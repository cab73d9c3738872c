package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;

public class ExchangeTreeNode extends FileTreeNode {

    private final ExchangeTreeView2 owner;

    public ExchangeTreeNode(ExchangeTreeView2 owner) {
        this.owner = owner;
    }

    public ExchangeTreeNode(ExchangeTreeView2 owner, Object userObj) {
        super(userObj);
        this.owner = owner;
    }

    public ExchangeTreeNode(ExchangeTreeView2 owner, File file, BackupSet filter, boolean isLeaf) {
        super(file, filter, isLeaf);
        this.owner = owner;
    }

    public ExchangeTreeNode(ExchangeTreeView2 owner, Object userObj, BackupSet filter, Icon icon, String text, boolean isLeaf, boolean isOpen, boolean load) {
        super(userObj, filter, icon, text, isLeaf, isOpen, load);
        this.owner = owner;
    }

    // Load children for a node (returned true if the node needed to be loaded)
    public boolean loadChildren() {
        // if already loaded or the user object is not a file
        if (childrenLoaded || userObject == null || !(userObject instanceof File)) {
            // The instanceof test is already false for null, so any non-File user object is never
            // loaded. A repeat call returns false once the flag is set.
            return false;
        }
        // load the current node
        removeAllChildren();
        // Children are rebuilt from scratch on each load, so no stale nodes survive a reload.
        populateChildren();
        // loop through the children to see if they can be loaded
        Enumeration root_children = children();
        // Loading recurses into every child that reports children, so the whole subtree is loaded
        // eagerly. Each child's own flag stops it from being loaded twice.
        while (root_children.hasMoreElements()) {
            // load all the children node that have further children
            ExchangeTreeNode currentChild = (ExchangeTreeNode) root_children.nextElement();
            if (currentChild.hasChildren()) {
                currentChild.loadChildren();
            }
        }
        // update the flag
        childrenLoaded = true;
        return true;
    }

    protected final void populateChildren() {
        // Strip "Microsoft Exchange Server" from the path to get the Exchange component path
        String path = StringUtil.replace(((File) userObject).getPath(), "Microsoft Exchange Server", "", 1);
        // After the label is removed the path may begin with a separator. With "/" as separator,
        // "Microsoft Exchange Server/SRV1" becomes "/SRV1" and then "SRV1".
        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }
        Collection<MSExchangeBackupManager.Node> c = owner.exchangeManager.list(path);
        // A null listing is treated the same as an empty one: the node keeps no children.
        if (c == null) {
            // nothing to list
            return;
        }
        for (MSExchangeBackupManager.Node node : c) {
            addNode(node);
        }
    }

    protected final void addNode(MSExchangeBackupManager.Node node) {
        if (node == null) {
            return;
        }
        Icon icon;
        boolean isOpen_n = true, isLeaf_n = true;
        String name = node.getName();

        // Built-in resource type
        String type = node.getType();
        // Only these four types become nodes. Only databases are non-leaf, so only they can be
        // expanded. Every child starts with load set to false.
        if ("SERVER_TYPE".equals(type)) {
            icon = ExchangeTreeView2.serverIcon;
        } else if ("END_POINT_ANNOTATION_TYPE".equals(type)) {
            icon = ExchangeTreeView2.epaIcon;
        } else if ("STORAGE_GROUP_TYPE".equals(type)) {
            icon = ExchangeTreeView2.storageGroupIcon;
        } else if ("DATABASE_TYPE".equals(type)) {
            icon = ExchangeTreeView2.databaseIcon;
            isLeaf_n = false;
        } else {
            // skip other node types
            return;
        }

        // The child's File is nested under this node's File, so the path passed to list() grows
        // one name per level.
        add(new ExchangeTreeNode(this.owner, new File((File) userObject, name), this.fileFilter, icon, name, isLeaf_n, isOpen_n, false));
    }

    /**
     * File objects keep the node's filter and the leaf flag. Anything else gets a plain node with
     * neither.
     */
    protected final FileTreeNode createChild(Object userObj, boolean isLeaf) {
        if (userObj instanceof File) {
            return new ExchangeTreeNode(this.owner, (File) userObj, this.fileFilter, isLeaf);
        }
        return new ExchangeTreeNode(this.owner, userObj);
    }

}
