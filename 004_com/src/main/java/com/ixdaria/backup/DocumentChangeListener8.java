/*
 * Forwards every text insertion or removal in a watched Swing document to
 * FormPanel.onDocumentChanged, so the form reacts to each edit.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener8
implements DocumentListener {
    private final FormPanel owner;

    DocumentChangeListener8(FormPanel formPanel) {
        this.owner = formPanel;
    }

    public final void insertUpdate(@SuppressWarnings(value="unused") DocumentEvent documentEvent) {
        this.owner.onDocumentChanged();
    }

    public final void removeUpdate(@SuppressWarnings(value="unused") DocumentEvent documentEvent) {
        this.owner.onDocumentChanged();
    }

    /**
     * Attribute-only changes are ignored, since they leave the text unchanged.
     */
    public final void changedUpdate(@SuppressWarnings(value="unused") DocumentEvent documentEvent) {
    }
}
