/*
 * Tree node for a restore item inside a decrypt set, relabelled and given a new icon from the
 * item's extended type after the superclass constructor runs. Children are built only when the
 * node's set is a DecryptSet, and each takes this item's full path as its parent path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.DecryptSet;
import com.ixdaria.backup.PathUtil;
import com.ixdaria.backup.RestoreItem;
import com.ixdaria.afc.ui.FileSystemIcons;

import javax.swing.Icon;

public class ExplorerPathNode extends PathExplorerNode {

	public ExplorerPathNode(RestoreItem item) {
		super(item);
		this.applyExtTypeIcon(item);
	}

	public ExplorerPathNode(RestoreItem item, DecryptSet decryptSet, String parentPath) {
		super(item, decryptSet, parentPath);
		this.applyExtTypeIcon(item);
	}

	public ExplorerPathNode(RestoreItem item, DecryptSet decryptSet, Icon icon, String name, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		super(item, decryptSet, icon, name, flag1, flag2, flag3, flag4);
		this.applyExtTypeIcon(item);
	}

	private void applyExtTypeIcon(RestoreItem item) {
		if (item != null) {
			String extType = item.getExtType();
			if (extType != null) {
				if (PathUtil.ROOT_NODE_TYPE.equals(extType)) {
					// Root entries gain a ":\" suffix, so D becomes D:\, and they take the root
					// icon.
					this.displayName = (new StringBuffer(String.valueOf(this.displayName))).append(":\\").toString();
					this.icon = FileSystemIcons.ROOT_ICON;
				} else if ("SHADOW_PROTECT_NODE_MACHINE".equals(extType)) {
					this.icon = FileSystemIcons.COMPUTER_ICON;
				}
			}
		}
	}

	protected ExplorerNode createChildNode(RestoreItem childItem) {
		String parentPath = "";
		// Any other kind of set yields null instead of a child, so callers must handle a missing
		// node.
		if (!(this.restoreSet instanceof DecryptSet)) {
			return null;
		} else {
			if (this.userObject instanceof RestoreItem) {
				// Without a RestoreItem user object, the parent path stays empty.
				RestoreItem parentItem = (RestoreItem) this.userObject;
				parentPath = parentItem.getFullPath();
			}

			DecryptSet decryptSet = (DecryptSet) this.restoreSet;
			return new ExplorerPathNode(childItem, decryptSet, parentPath);
		}
	}

}
