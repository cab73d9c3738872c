/*
 * Relays each tree selection change, with its original event, to the owning BaseTreeView through
 * its static dispatchSelection method.
 */
package com.ixdaria.backup;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler
implements TreeSelectionListener {
    private final BaseTreeView owner;

    TreeSelectionHandler(BaseTreeView baseTreeView) {
        this.owner = baseTreeView;
    }

    public final void valueChanged(TreeSelectionEvent treeSelectionEvent) {
        BaseTreeView.dispatchSelection(this.owner, treeSelectionEvent);
    }
}
