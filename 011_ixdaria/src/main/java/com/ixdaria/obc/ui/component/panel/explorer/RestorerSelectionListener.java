/*
 * Passes every item event to the restorer's onSelectionChanged without filtering, so selections
 * and deselections both arrive there.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class for JFileRestorer listen to item change event
 */
class RestorerSelectionListener implements ItemListener {

    private final JFileRestorer restorer;

    RestorerSelectionListener(JFileRestorer restorer) {
        this.restorer = restorer;
    }

    public void itemStateChanged(ItemEvent e) {
        restorer.onSelectionChanged(e);
    }
}
