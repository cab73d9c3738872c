/*
 * Label with text and icon that, whenever handleMouse receives a mouse event, reports itself to
 * its owning ActionPanel through the static ActionPanel.onLabelClicked.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Label that notifies its panel when clicked.
 */
class ActionLabel extends AbstractIconTextPanel
{
    private final ActionPanel panel;

    /* CONSTRUCTOR */

    ActionLabel(ActionPanel owner, String text, Icon icon)
    {
        super(text, icon);
        panel = owner;
    }

    /* METHODS */

    public final void handleMouse(MouseEvent e)
    {
        ActionPanel.onLabelClicked(this.panel);
    }
}
