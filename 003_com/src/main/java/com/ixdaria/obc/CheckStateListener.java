/*
 * Forwards checkbox item events to a CheckGroup: SELECTED sets the group's selected state to true
 * and any other change sets it to false, but nothing happens while the group's listening flag is
 * off.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckStateListener
    implements ItemListener
{
    private final CheckGroup group;

    CheckStateListener(CheckGroup group)
    {
        this.group = group;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        if (!group.listening)
        {
            return;
        }

        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            group.setSelectedState(true);
        }
        else
        {
            group.setSelectedState(false);
        }
    }
}
