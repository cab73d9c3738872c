/*
 * Icon-and-text button whose mouse handling only calls handleFilterAction on the CheckOwner given
 * to its constructor.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class FilterEditorButton extends AbstractIconTextPanel {
    private final CheckOwner editor;

    FilterEditorButton(CheckOwner editor, String text, Icon icon) {
        super(text, icon);
        this.editor = editor;
    }

    public final void handleMouse(MouseEvent evt) {
        this.editor.handleFilterAction();
    }
}
