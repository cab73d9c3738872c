/*
 * Calls ContactDialog.refreshOkState for the dialog on every insert, removal or attribute change
 * in a watched document, so the OK state follows the text as it is edited.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener2 implements DocumentListener
{
    /**
     * Dialog handed to refreshOkState by all three callbacks.
     */
    private final ContactDialog contactDialog;

    DocumentChangeListener2(ContactDialog dialog)
    {
        contactDialog = dialog;
    }

    public final void insertUpdate(DocumentEvent event)
    {
        ContactDialog.refreshOkState(contactDialog);
    }

    public final void removeUpdate(DocumentEvent event)
    {
        ContactDialog.refreshOkState(contactDialog);
    }

    public final void changedUpdate(DocumentEvent event)
    {
        ContactDialog.refreshOkState(contactDialog);
    }
}
