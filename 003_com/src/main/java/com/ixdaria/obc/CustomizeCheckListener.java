/*
 * Item listener that enables the retention panel's advanced controls while its box is selected
 * and, on selection, sets the controller model's type to "CUSTOMIZE".
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CustomizeCheckListener
        implements ItemListener {

    CustomizeCheckListener(RetentionPolicyPanel retentionpolicypanel) {
        owner = retentionpolicypanel;
    }

    public final void itemStateChanged(ItemEvent itemevent) {
        // A state change of 1 is ItemEvent.SELECTED; deselection only disables the advanced
        // controls.
        boolean yes = itemevent.getStateChange() == 1;
        owner.setAdvancedEnabled(yes);
        if (yes && owner.controller != null) {
            owner.controller.getModel().setType("CUSTOMIZE");
        }
    }

    private final RetentionPolicyPanel owner;
}
