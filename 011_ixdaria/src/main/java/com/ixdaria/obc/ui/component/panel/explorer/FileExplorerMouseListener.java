package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FileExplorerMouseListener extends MouseAdapter {

    private final JFileExplorer explorer;

    FileExplorerMouseListener(JFileExplorer explorer) {
        this.explorer = explorer;
    }

    /**
     * Clicks are handled only while the explorer's listener flag is set; others are ignored.
     */
    public void mouseClicked(MouseEvent event) {
        if (explorer.comboListenersEnabled) {
            JFileExplorer.dispatchTableClick(explorer, event);
        }
    }
}
