/*
 * Icon-and-text button whose mouse handling only calls handleButtonAction on the
 * ItemSelectionPanel given to its constructor.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class VolumeShadowButton extends AbstractIconTextPanel {
    private final ItemSelectionPanel owner;

    VolumeShadowButton(ItemSelectionPanel owner, String text, Icon icon) {
        super(text, icon);

        this.owner = owner;
    }

    public final void handleMouse(MouseEvent evt) {
        this.owner.handleButtonAction();
    }
}
