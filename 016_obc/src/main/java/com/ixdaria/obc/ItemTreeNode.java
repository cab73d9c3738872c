/*
 * A tree node that wraps a BackupFileInfo, works out its date and size display text once at
 * construction, and builds its children lazily. loadChildren asks the inherited getChildren for
 * the entries under this node's own BackupFileInfo. It then wraps each entry through
 * createItemNode, which passes this node's path as the root, so each child's label comes from
 * getDisplayName relative to its parent.
 */
package com.ixdaria.obc;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

public class ItemTreeNode extends FileTreeNodeBase {
	
	protected String dateText = "";
	protected String sizeText = "";
	
	public ItemTreeNode() {
	}
	
	/**
	 * Leaves dateText and sizeText empty when bfi is null or does not exist; a size that
	 * Long.parseLong rejects, or any other failure while formatting it, gives "-".
	 */
	public ItemTreeNode(BackupFileInfo bfi) {
		super(bfi);
		if (bfi == null || !bfi.exists()) {
			return;
		}
		// set date text
		Date date = DateParser.parseDate(bfi);
		if (date != null) {
			dateText = DateFormatter.format(date, DisplaySettings.getDateFormat());
		}
		// set size text
		try {
			sizeText = SizeFormatter.formatSize(Long.parseLong(bfi.getSize()));
		} catch (Exception e) {
			sizeText = "-";
		}
	}
	
	/**
	 * bfi must be non-null here, because exists() and getPath() are called on it. A node whose
	 * file does not exist becomes a leaf.
	 */
	public ItemTreeNode(BackupFileInfo bfi, TreeSelectionInfo tree_info, String root) {
        this(bfi);
        this.treeInfo = tree_info;
        this.leaf = !bfi.exists();
        // update the icon on the tree node
        if (leaf) {
        	this.icon = IconFactory.getLeafIcon(bfi.getPath());
        } else {
        	this.icon = IconFactory.getNodeIcon(bfi.getPath());
        }
    	this.text = getDisplayName(bfi.getPath(), root);
		// check if the object name is defined
        if ("".equals(this.text))
        	this.text = bfi.getPath();
		// check if the file node allows selection
        this.allowSelection = !leaf || (tree_info != null && 
			  (!"".equals(tree_info.getFilter())));
        this.selectable = leaf;
    }	
    
    public ItemTreeNode(BackupFileInfo bfi, TreeSelectionInfo tree_info, Icon icon, String text, boolean leaf,
					 			   boolean allowSelection, boolean isselectable) {
        this(bfi);
        this.treeInfo = tree_info;
		this.icon = icon;
		this.text = text;           
		this.leaf = leaf;
		this.allowSelection = allowSelection;
		this.selectable = isselectable;
    }
	
    public ItemTreeNode(BackupFileInfo bfi, TreeSelectionInfo tree_info, Icon icon, String text, boolean leaf,
		       boolean allowSelection, boolean isselectable, boolean populated) {
		this(bfi, tree_info, icon, text, leaf, allowSelection, isselectable);
		this.populated = populated;
    }
    
    public final String getDateText() {
    	return dateText;
    }
    
    public final String getSizeText() {
    	return sizeText;
    }
    
    /**
     * Structures that are not BackupFileInfo get a bare node with no file, date or size.
     */
    protected DatabaseTreeNodeBase createNode(Object structure, boolean isLeaf) {
		// create new node
		if (!(structure instanceof BackupFileInfo)) {
			return new ItemTreeNode();
		}
    	return createItemNode((BackupFileInfo)structure);
    } // end of protected DatabaseTreeNodeBase createNode(Object, boolean)
    
    protected ItemTreeNode createItemNode(BackupFileInfo bfi) {
    	// Stays "" when this node holds no BackupFileInfo, so the child is labelled relative to an
    	// empty root.
    	String root = "";
    	if (userObject instanceof BackupFileInfo) {
    		root = ((BackupFileInfo)userObject).getPath();
    	}
	    return new ItemTreeNode(bfi, treeInfo, root);
	}
    
    /**
     * A null or empty child collection adds nothing, and entries that are not BackupFileInfo are
     * skipped.
     */
    protected final void loadChildren() {
		if (!(userObject instanceof BackupFileInfo)) {
			return;
		}
		Collection c = getChildren((BackupFileInfo)userObject);
		if (c == null || c.size() <= 0) {
			return;
		}
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (!(o instanceof BackupFileInfo)) {
				continue;
			}
			BackupFileInfo bfi = (BackupFileInfo)o;
			add(createItemNode(bfi));
		}
	}
    
} // end of class ItemTreeNode
