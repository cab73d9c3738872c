/*
 * Passes item state changes to UserProfilePanel.forwardItemEvent, but only while the panel's
 * suppressEvents flag is true; at all other times the events are dropped.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PanelItemListener implements ItemListener {
    private final UserProfilePanel panel;

    PanelItemListener(UserProfilePanel panel) {
        super();
        this.panel = panel;
    }

    public final void itemStateChanged(ItemEvent event) {
        if(!panel.suppressEvents) {
            return;
        }
        UserProfilePanel.forwardItemEvent(panel, event);
    }
}
