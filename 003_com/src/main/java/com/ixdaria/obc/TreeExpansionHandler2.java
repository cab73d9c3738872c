/*
 * Passes tree expansion events, together with its owning BasePanel, to BasePanel.onTreeExpanded,
 * and ignores collapse events.
 */
package com.ixdaria.obc;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler2 implements TreeExpansionListener {
    private final BasePanel owner;

    TreeExpansionHandler2(BasePanel owner) {
        this.owner = owner;
    }

    public final void treeExpanded(TreeExpansionEvent e) {
        BasePanel.onTreeExpanded(owner, e);
    }

    public final void treeCollapsed(TreeExpansionEvent e) {
    }

}
