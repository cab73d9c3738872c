/*
 * Passes each item state change to JRestoreWizardDialog.handleAlternateDestToggled together with
 * the owning dialog.
 */
package com.ixdaria.obc.ui.window.wizard;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RestoreItemListener implements ItemListener
{
    private final JRestoreWizardDialog owner;
    RestoreItemListener(JRestoreWizardDialog owner)
    {
        this.owner = owner;
    }
    public void itemStateChanged(ItemEvent e)
    {
        JRestoreWizardDialog.handleAlternateDestToggled(owner, e);
    }
}
