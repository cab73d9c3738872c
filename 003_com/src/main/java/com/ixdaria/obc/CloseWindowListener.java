package com.ixdaria.obc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stops the animation of the progress bar when its window is closed.
 */

class CloseWindowListener extends WindowAdapter {
    private final AnimatedProgressBar frame;

    CloseWindowListener(AnimatedProgressBar progressBar) {
        frame = progressBar;
    }

    public final void windowClosing(WindowEvent event) {
        // Closing the window only turns animation off in this listener.
        frame.setAnimating(false);
    }
}
