/*
 * Receives search task events for the restore explorer. Data events carrying an ArrayList add that
 * batch to the results. The completion event puts the search controls back to idle and clears the
 * running task.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.backup.BaseEventListener;
import com.ixdaria.obc.ui.ComponentAccessHelper;

import java.util.ArrayList;

class SearchProgressListener extends BaseEventListener
{
    private final JRestoreSearchExplorer explorer;

    SearchProgressListener(JRestoreSearchExplorer explorer)
    {
        super();
        this.explorer = explorer;
    }

    /**
     * Payloads that are not an ArrayList, including null, are ignored.
     */
    public void onDataEvent(UtilEventObject eObj)
    {
        Object object = eObj.getData();
        if (object instanceof ArrayList)
            explorer.addSearchResults((ArrayList)object);
    }

    /**
     * Turns off Stop, turns on Search, re-enables the explorer's components and resets the
     * progress bar to 0. It then sets searchTask to null so a new search can start.
     */
    public void onCompleteEvent(UtilEventObject eObj)
    {
        explorer.jStopButton.setEnabled(false);
        explorer.jSearchButton.setEnabled(true);
        ComponentAccessHelper.setEnabledState(explorer, true);
        explorer.jSearchProgressBar.setIndeterminate(false);
        explorer.jSearchProgressBar.setValue(0);

        explorer.searchTask = null;
    }
}
