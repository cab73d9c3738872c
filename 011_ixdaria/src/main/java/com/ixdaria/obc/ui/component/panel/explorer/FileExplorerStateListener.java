/*
 * Forwards only selection events (state change 1, ItemEvent.SELECTED) to the explorer's
 * onPageNumChanged, and only while its populating flag is true.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FileExplorerStateListener implements ItemListener {

    private final JFileExplorer explorer;

    FileExplorerStateListener(JFileExplorer explorer) {
        this.explorer = explorer;
    }

    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == 1 && explorer.populating) {
            explorer.onPageNumChanged(event);
        }
    }
}
