/*
 * Forwards each tree expansion to JTreeExplorer's static forwardExpanded along with the explorer;
 * collapse events are ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler implements TreeExpansionListener {

    private final JTreeExplorer explorer;

    TreeExpansionHandler(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void treeExpanded(TreeExpansionEvent e) {
        JTreeExplorer.forwardExpanded(explorer, e);
    }

    public void treeCollapsed(TreeExpansionEvent e) {}
}
