/*
 * File node in search results; copying and moving are allowed only if the restore set permits them
 * for the item's full path, and both are refused when the set or the item is null.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.RestoreItem;
import com.ixdaria.backup.RestoreSet;

public class SearchFileNode extends ExplorerNode {

	public SearchFileNode(RestoreItem item, RestoreSet restoreSet, String parentPath) {
		super(item, restoreSet, parentPath);
	}

	protected boolean canCopy() {
		RestoreItem item = this.getItem();
		return this.restoreSet == null || item == null ? false : this.restoreSet.isCopyable(item.getFullPath());
	}

	protected boolean canMove() {
		RestoreItem item = this.getItem();
		return this.restoreSet == null || item == null ? false : this.restoreSet.isMovable(item.getFullPath());
	}

}
