/*
 * Feeds search events into JDecryptSearchExplorer. Result batches that arrive as an ArrayList are
 * added to the explorer, and on completion its controls are returned to their idle state.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmhost.ExplorerEventAdapter;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.ui.DialogUtil;

import java.util.ArrayList;

/**
 * <pre>
 * Search result listener implementation
 * </pre>
 */
class SearchResultListener extends ExplorerEventAdapter {

    private final JDecryptSearchExplorer explorer;

    SearchResultListener(JDecryptSearchExplorer explorer) {
        this.explorer = explorer;
    }

    public void onSearchResults(ListenerEvent source) {
        Object obj = source.getData();
        // Event data of any other type is ignored.
        if (obj instanceof ArrayList) {
            explorer.addSearchResults((ArrayList) obj);
        }
    }

    public void onSearchComplete(ListenerEvent source) {
        explorer.jStopButton.setEnabled(false);
        explorer.jSearchButton.setEnabled(true);
        DialogUtil.setEnabled(explorer, true);

        // Stops the indeterminate animation and resets the bar to 0.
        explorer.jSearchProgressBar.setIndeterminate(false);
        explorer.jSearchProgressBar.setValue(0);
        // Clearing searchTask marks that no search is running.
        explorer.searchTask = null;
    }
}
