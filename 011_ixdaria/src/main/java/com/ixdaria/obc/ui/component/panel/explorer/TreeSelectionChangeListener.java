/*
 * Passes each tree selection change to JTreeExplorer.forwardSelectionChanged, together with the
 * explorer this listener was built for.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionChangeListener implements TreeSelectionListener {

    private final JTreeExplorer explorer;

    TreeSelectionChangeListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void valueChanged(TreeSelectionEvent e) {
        JTreeExplorer.forwardSelectionChanged(explorer, e);
    }
}
