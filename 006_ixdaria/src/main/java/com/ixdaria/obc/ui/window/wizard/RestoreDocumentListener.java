/*
 * Forwards text insertions to JRestoreWizardDialog.handleDocumentChanged for its owner dialog.
 * Removals and attribute changes are ignored.
 */
package com.ixdaria.obc.ui.window.wizard;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RestoreDocumentListener implements DocumentListener
{
    private final JRestoreWizardDialog owner;
    RestoreDocumentListener(JRestoreWizardDialog owner)
    {
        this.owner = owner;
    }
    public void insertUpdate(DocumentEvent e)
    {
        JRestoreWizardDialog.handleDocumentChanged(owner, e);
    }

    public void removeUpdate(DocumentEvent e)
    {

    }

    public void changedUpdate(DocumentEvent e)
    {

    }
}
