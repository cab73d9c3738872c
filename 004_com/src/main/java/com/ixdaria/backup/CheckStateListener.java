/*
 * Relays item state changes to CheckOwner.applyCheckState for the stored owner, with true for a
 * selection and false for any other state change.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckStateListener implements ItemListener
{
    private final CheckOwner owner;

    CheckStateListener(CheckOwner _checkowner)
    {
        owner = _checkowner;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        if(itemevent.getStateChange() == ItemEvent.SELECTED)
            CheckOwner.applyCheckState(owner, true);
        else
            CheckOwner.applyCheckState(owner, false);
    }
}
