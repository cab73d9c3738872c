/*
 * Wraps a restore item as a tree node, then adjusts its label and icon from the item's extended
 * type once the superclass has built it. Every constructor runs the same fix-up after super, so
 * this icon replaces whatever the superclass chose. Child nodes share this node's restore set and
 * take this item's full path as their parent path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.PathUtil;
import com.ixdaria.backup.RestoreItem;
import com.ixdaria.backup.RestoreSet;
import com.ixdaria.afc.ui.FileSystemIcons;

import javax.swing.Icon;

public class ExplorerObjectNode extends ExplorerNode {

	public ExplorerObjectNode(RestoreItem item) {
		super(item);
		this.applyExtTypeIcon(item);
	}

	public ExplorerObjectNode(RestoreItem item, RestoreSet restoreSet, String parentPath) {
		super(item, restoreSet, parentPath);
		this.applyExtTypeIcon(item);
	}

	public ExplorerObjectNode(RestoreItem item, RestoreSet restoreSet, Icon icon, String name, boolean flag1, boolean flag2, boolean flag3) {
		super(item, restoreSet, icon, name, flag1, flag2, flag3);
		this.applyExtTypeIcon(item);
	}

	public ExplorerObjectNode(RestoreItem item, RestoreSet restoreSet, Icon icon, String name, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		super(item, restoreSet, icon, name, flag1, flag2, flag3, flag4);
		this.applyExtTypeIcon(item);
	}

	private void applyExtTypeIcon(RestoreItem item) {
		// A null item or a null extended type leaves the superclass's name and icon unchanged.
		if (item != null) {
			String extType = item.getExtType();
			if (extType != null) {
				if (PathUtil.ROOT_NODE_TYPE.equals(extType)) {
					// For a root entry, ":\" is appended, so a display name of C becomes C:\, and
					// the node takes the root icon.
					this.displayName = (new StringBuffer(String.valueOf(this.displayName))).append(":\\").toString();
					this.icon = FileSystemIcons.ROOT_ICON;
				} else if ("SHADOW_PROTECT_NODE_MACHINE".equals(extType)) {
					this.icon = FileSystemIcons.COMPUTER_ICON;
				}
			}
		}
	}

	protected ExplorerNode createChildNode(RestoreItem childItem) {
		// If this node's user object is not a RestoreItem, the child gets an empty parent path.
		String parentPath = "";
		if (this.userObject instanceof RestoreItem) {
			RestoreItem parentItem = (RestoreItem) this.userObject;
			parentPath = parentItem.getFullPath();
		}

		return new ExplorerObjectNode(childItem, this.restoreSet, parentPath);
	}

}
