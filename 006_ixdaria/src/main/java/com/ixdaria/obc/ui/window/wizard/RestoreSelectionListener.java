/*
 * Refreshes the owner's Next and Delete state once a list selection change is complete, skipping
 * the intermediate events sent while the selection is still adjusting.
 */
package com.ixdaria.obc.ui.window.wizard;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RestoreSelectionListener implements ListSelectionListener
{
    private final JRestoreWizardDialog owner;
    RestoreSelectionListener(JRestoreWizardDialog owner)
    {
        this.owner = owner;
    }
    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting()) 
        {
            owner.updateNextDeleteState();
        }
    }
}
