/*
 * Passes each mouse press to JTreeExplorer.forwardMouseEvent with the explorer; other mouse events
 * keep MouseAdapter's empty handlers.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeMousePressListener extends MouseAdapter {

    private final JTreeExplorer explorer;

    TreeMousePressListener(JTreeExplorer explorer) {
        this.explorer = explorer;
    }

    public void mousePressed(MouseEvent e) {
        JTreeExplorer.forwardMouseEvent(explorer, e);
    }
}
