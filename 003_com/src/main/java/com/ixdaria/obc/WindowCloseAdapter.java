/*
 * Window listener that calls the main frame's closeWindow when the user tries to close the window.
 */
package com.ixdaria.obc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter {

    private final MainFrame owner;

    WindowCloseAdapter(MainFrame mainframe) {
        owner = mainframe;
    }

    public final void windowClosing(WindowEvent windowevent) {
        owner.closeWindow();
    }
}
