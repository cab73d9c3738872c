/*
 * Document filter that passes every insert and replace through the password field's text filter,
 * then reports each change to that field.
 */
package com.ixdaria.obc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class EditFilterDocument extends DocumentFilter {
    private final PasswordField owner;

    EditFilterDocument(final PasswordField owner) {
        this.owner = owner;
    }

    public final void remove(final FilterBypass fb, final int offset, final int length) throws BadLocationException {
        super.remove(fb, offset, length);
        // The field is notified after the document change, so it sees the removal already applied.
        this.owner.onRemove(offset, length);
    }

    public final void insertString(final FilterBypass fb, final int offset, final String string,
                                   final AttributeSet attr) throws BadLocationException {
        super.insertString(fb, offset, this.owner.filterText(string), attr);
        // The field gets the original, unfiltered string at the same offset, not the filtered text
        // written to the document.
        this.owner.onInsert(offset, string);
    }

    public final void replace(final FilterBypass fb, final int offset, final int length, final String text,
                              final AttributeSet attrs) throws BadLocationException {
        super.replace(fb, offset, length, this.owner.filterText(text), attrs);
        this.owner.onReplace(offset, length, text);
    }
}
