/*
 * Connects search events to a restore search explorer. Result batches are appended to the
 * explorer, and completion returns its controls to the idle state.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.SearchHandler;
import com.ixdaria.obc.ui.ComponentAccessHelper;

import java.util.ArrayList;

class RestoreSearchHandler extends SearchHandler
{
    private final JRestoreSearchExplorer explorer;

    RestoreSearchHandler(JRestoreSearchExplorer searchExplorer)
    {
        super();
        explorer = searchExplorer;
    }

    public void onSearchResults(ListenerEvent event)
    {
        Object data = event.getData();
        // Only ArrayList payloads are forwarded; other data, including null, is ignored.
        if (data instanceof ArrayList)
        {
            explorer.addSearchResults((ArrayList) data);
        }
    }

    public void onSearchDone(ListenerEvent event)
    {
        // Disables Stop and enables Search and the panel. It also stops the indeterminate bar at
        // zero and drops the finished task reference.
        explorer.jStopButton.setEnabled(false);
        explorer.jSearchButton.setEnabled(true);
        ComponentAccessHelper.setEnabledState(explorer, true);
        explorer.jSearchProgressBar.setIndeterminate(false);
        explorer.jSearchProgressBar.setValue(0);
        explorer.searchTask = null;
    }
}
