/*
 * Forwards only selection events (state change 1, ItemEvent.SELECTED) to the explorer's
 * onItemNumChanged, and only while its populating flag is true.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FileExplorerItemListener implements ItemListener {

    private final JFileExplorer explorer;

    FileExplorerItemListener(JFileExplorer explorer) {
        this.explorer = explorer;
    }

    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == 1 && explorer.populating) {
            explorer.onItemNumChanged(event);
        }
    }
}
