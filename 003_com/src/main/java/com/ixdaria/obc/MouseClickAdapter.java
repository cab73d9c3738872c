package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the item browser panel.
 */
class MouseClickAdapter extends MouseAdapter
{
    /* Field ItemBrowserPanel. Parent panel of this click adapter */
    private final ItemBrowserPanel browser;

    /**
     * Creates a new MouseClickAdapter for the given panel.
     *
     * @param browser parent panel of this click adapter
     */
    MouseClickAdapter(ItemBrowserPanel browser)
    {
        this.browser = browser;
    }

    /**
     * Dispatches the click to the panel when the panel is ready.
     *
     * @param event an implementation of a <code>MouseEvent</code>
     */
    public final void mouseClicked(MouseEvent event)
    {
        // Clicks that arrive before the panel is ready are dropped, not queued.
        if (browser.ready)
        {
            ItemBrowserPanel.dispatchTableClick(browser, event);
        }
    }
}
