/*
 * Adapts AWT item events into a call on the owning `RestorePanel`.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener7
    implements ItemListener
{
    private final RestorePanel owner;

    ItemChangeListener7( RestorePanel owner )
    {
        this.owner = owner;
    }

    public final void itemStateChanged( ItemEvent e )
    {
        // Routes the event through a static dispatcher, passing the owner so the panel can handle
        // it.
        RestorePanel.dispatchLocationToggled( owner, e );
    }
}
