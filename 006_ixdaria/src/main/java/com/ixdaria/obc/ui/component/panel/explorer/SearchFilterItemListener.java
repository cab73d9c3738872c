/*
 * Forwards the filter selector's SELECTED events to the explorer, and only after it is
 * initialized. DESELECTED events are ignored, so a change of choice causes one filterChanged call.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SearchFilterItemListener implements ItemListener
{
    private final JRestoreSearchExplorer explorer;

    SearchFilterItemListener(JRestoreSearchExplorer explorer)
    {
        this.explorer = explorer;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // The initialized check keeps events fired while the explorer is being set up from
        // reaching filterChanged.
        if (e.getStateChange() == ItemEvent.SELECTED && explorer.initialized)
            explorer.filterChanged(e);
    }
}
