/*
 * A label that, for any mouse event delivered to handleMouse, asks its ActionPanel to show the
 * retention panel; the event itself is ignored.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class NavigationButton extends BaseLabel {
    private final ActionPanel owner;

    NavigationButton(ActionPanel owner, String text, Icon icon) {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent ev) {
        owner.showRetentionPanel();
    }
}
