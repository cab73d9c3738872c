package com.ixdaria.obc;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler2 implements TreeExpansionListener {
    private final BaseTreePanel owner;

    TreeExpansionHandler2(BaseTreePanel owner) {
        this.owner = owner;
    }

    public final void treeExpanded(TreeExpansionEvent e) {
        BaseTreePanel.dispatchTreeExpanded(owner, e);
    }

    /**
     * Collapse events are ignored; only expansion reaches the panel.
     */
    public final void treeCollapsed(TreeExpansionEvent e) {
    }

}
