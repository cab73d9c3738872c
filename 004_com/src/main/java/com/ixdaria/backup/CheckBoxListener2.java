/*
 * Calls the log viewer dialog's onSelectionChanged with null when an item becomes selected, but
 * only once the dialog's controls are ready; deselection events are ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener2 implements ItemListener {
    private final LogViewerDialog owner;
    
    CheckBoxListener2(LogViewerDialog dialog) {
        owner = dialog;
    }
    
    public final void itemStateChanged(ItemEvent e) {
        // only react to selections, once the controls are ready
        switch (e.getStateChange()) {
            case ItemEvent.SELECTED:
                if (owner.controlsReady) {
                    owner.onSelectionChanged(null);
                }
        }
    }
}
