/*
 * Forwards every item event from the panel's mask check box to
 * EncryptionOptionsPanel.dispatchItemChange, which calls the panel's private onMaskChanged.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EncryptionItemListener
    implements ItemListener
{
    private final EncryptionOptionsPanel owner;

    EncryptionItemListener( EncryptionOptionsPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public final void
    itemStateChanged( ItemEvent e)
    {
        EncryptionOptionsPanel.dispatchItemChange( owner, e);
    }
}
