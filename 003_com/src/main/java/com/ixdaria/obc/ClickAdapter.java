/*
 * Mouse listener that forwards a click to the panel's sendItems, but only while the panel's
 * textButton is enabled.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {

    private final ShortcutButtonPanel owner;

    ClickAdapter(ShortcutButtonPanel shortcutbuttonpanel) {
        owner = shortcutbuttonpanel;
    }

    public final void mouseClicked(MouseEvent mouseevent) {
        if (owner.textButton.isEnabled()) {
            owner.sendItems();
        }
    }
}
