package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Implemented by each class interested in knowing when a file is being opened or closed.
 */
public interface FileEventListener extends EventListener
{

    /**
     * Called when a file is opened.
     */
    public void onOpened(PayloadEvent2 evt);

    /**
     * Called when a file is closed.
     */
    public void onClosed(PayloadEvent2 evt);
}
