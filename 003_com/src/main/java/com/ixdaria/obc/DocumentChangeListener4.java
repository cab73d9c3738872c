/*
 * Tells its ExtensionFilterPanel to update the add button, always passing true, on every insert,
 * remove or attribute change of the watched document, without looking at the event or the text.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener4 implements DocumentListener
{
    private final ExtensionFilterPanel owner;

    DocumentChangeListener4(ExtensionFilterPanel panel)
    {
        owner = panel;
    }

    public final void insertUpdate(DocumentEvent e)
    {
        ExtensionFilterPanel.updateAddButtonFor(owner, true);
    }

    public final void removeUpdate(DocumentEvent e)
    {
        ExtensionFilterPanel.updateAddButtonFor(owner, true);
    }

    public final void changedUpdate(DocumentEvent e)
    {
        ExtensionFilterPanel.updateAddButtonFor(owner, true);
    }
}
