package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class for JFileRestorer listen to item selected event
 */
class RestorerStateListener implements ItemListener {

    private final JFileRestorer restorer;

    RestorerStateListener(JFileRestorer restorer) {
        this.restorer = restorer;
    }

    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events arriving while the restorer is populating reach
        // onStateChanged.
        if ((e.getStateChange() == ItemEvent.SELECTED) && restorer.populating) {
            restorer.onStateChanged(e);
        }
    }
}
