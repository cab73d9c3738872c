package com.ixdaria.obc;

import java.awt.event.MouseEvent;

/**
 * Forwards every click to mainFrame.onSave(). The adapter keeps no state of its own.
 */
class SaveMouseAdapter extends ClickHandler {
    private final MainFrame mainFrame;

    SaveMouseAdapter(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /**
     * Called when mouse clicked.
     * 
     * @param event is the MouseEvent.
     */
    public final void onClick(MouseEvent event) {
        mainFrame.onSave();
    }
}
