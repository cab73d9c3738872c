/*
 * Passes every item event to the restorer's onItemChanged without filtering, so selections and
 * deselections both arrive there.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class for JFileRestorer listen to item change event
 */
class RestorerItemChangeListener implements ItemListener {

    private final JFileRestorer restorer;

    RestorerItemChangeListener(JFileRestorer restorer) {
        this.restorer = restorer;
    }

    public void itemStateChanged(ItemEvent e) {
        restorer.onItemChanged(e);
    }
}
