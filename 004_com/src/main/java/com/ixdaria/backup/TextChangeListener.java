/*
 * Forwards document insertions and removals to TextEntryPanel.textChanged, but only while the
 * owner's trackChanges flag is set.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextChangeListener implements DocumentListener {
    private final TextEntryPanel owner;
    TextChangeListener(TextEntryPanel owner) {
        this.owner = owner;
    }

    public final void insertUpdate(DocumentEvent e) {
            if (owner.trackChanges)
        TextEntryPanel.textChanged(owner, e);
    }

    public final void removeUpdate(DocumentEvent e) {
                    if (owner.trackChanges)
        TextEntryPanel.textChanged(owner,e);
    }

    /**
     * Swing calls this for attribute changes rather than text edits, so it is left empty.
     */
    public final void changedUpdate(DocumentEvent e) {
    }

}
