/*
 * Action listener that hands every button action event, unchanged, to the
 * jbtnChooseLocation_actionPerformed method of the dialog it was built with.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

/**
 * Forwards the choose location button action to the dialog.
 */

class ChooseLocationListener implements ActionListener {
    private JSelectBsetToBlockDialog chooser;

    ChooseLocationListener(JSelectBsetToBlockDialog chooser) {
        this.chooser = chooser;
    }

    public final void actionPerformed(ActionEvent e) {
        chooser.jbtnChooseLocation_actionPerformed(e);
    }
}
